/*
 * Wraps a Collect form controller and adds a short sub-flow of extra screens after the form's end:
 * BACK_TO_FORM, then optional SCORING and PRINTING chosen by a bit mask, then END_OF_FORM. fromODK
 * builds it from an existing controller, and the overridden navigation methods keep an
 * EndFormSubFlowNavigator in step with the underlying form index. Each end-of-form event advances
 * the sub-flow, and stepping back moves the form index only once the sub-flow is back at
 * BACK_TO_FORM. Jumps reset the sub-flow. Completing validation adds a ResponseValidator pass, and
 * deleting a repeat first marks the repeat's attachment files with MediaSoftDeleter.
 */
package org.aldevan.taro.logic.navigation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dtos.MappingDto;
import org.aldevan.taro.forms.logic.ODKForms;
import org.aldevan.taro.forms.logic.ResponseValidator;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.instance.AbstractTreeElement;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.form.api.FormEntryController;
import org.raltalor.collect.android.customization.utils.MediaSoftDeleter;
import org.raltalor.collect.android.exception.JavaRosaException;
import org.raltalor.collect.android.logic.FormController;

/**
 * Extension of Collect {@link FormController}
 * It is responsible for navigation through additional steps at the end of form
 * namely: Scoring and Printing
 *
 * @see {@link EndFormSubFlowStep}
 * @see {@link EndFormSubFlowNavigator}
 */
public class TaroFormController extends FormController {

    /**
     * Bit flags combined by OR into the options mask; SCORING_FLAG | PRINTING_FLAG is 0x03 and
     * enables both steps.
     */
    public static final int SCORING_FLAG = 0x01;
    public static final int PRINTING_FLAG = 0x02;
    private static final String TAG = TaroFormController.class.getSimpleName();

    /**
     * Read only in the constructor to build the sub-flow; bits other than the two flags have no
     * effect.
     */
    private final int mTaroFormOptions;
    /**
     * Stored as passed and handed to a new ResponseValidator on each completing validation.
     */
    private final List<QuestionMetadata> mQuestionsMetadata;
    private final List<MappingDto> mQuestionsMapping;

    /**
     * Control variable to determine if navigating event is within EF or some of the sub steps.
     */
    private final EndFormSubFlowNavigator mEndFormSubFlowNavigator;

    /**
     * Obtains form controller from Collect that serves as prototypical base for the concrete implementation.
     */
    public static TaroFormController fromODK(FormController odkFormController, int optionsMask,
            List<QuestionMetadata> questionsMetadata, List<MappingDto> questionsMapping) {
        // The constructor gives super only the media folder, entry controller and instance path,
        // so the index waiting for data and the itemset hashes are copied across afterwards.
        TaroFormController taroFormController = new TaroFormController(odkFormController, optionsMask,
                questionsMetadata, questionsMapping);
        taroFormController.setIndexWaitingForData(odkFormController.getIndexWaitingForData());
        taroFormController.setItemsetHashes(odkFormController.getItemsetHashes());

        return taroFormController;
    }

    /**
     * @param taroFormOptions allows to pass flags to the controller that will indicate whether Task has scoring and or printing. Should be combination of {@link #SCORING_FLAG} or {@link #PRINTING_FLAG}
     */
    protected TaroFormController(FormController odkFormController, int taroFormOptions,
            List<QuestionMetadata> questionsMetadata, List<MappingDto> questionsMapping) {
        super(odkFormController.getMediaFolder(), odkFormController.getFormEntryController(),
                odkFormController.getInstancePath());

        mTaroFormOptions = taroFormOptions;
        mQuestionsMetadata = questionsMetadata;
        mQuestionsMapping = questionsMapping;

        // The flow always starts at BACK_TO_FORM and ends at END_OF_FORM, with the optional steps
        // between them in fixed order. Mask 0x03 gives BACK_TO_FORM, SCORING, PRINTING,
        // END_OF_FORM; mask 0x02 gives BACK_TO_FORM, PRINTING, END_OF_FORM; mask 0 gives only the
        // two ends. The navigator starts at BACK_TO_FORM.
        List<EndFormSubFlowStep> flowSteps = new ArrayList<EndFormSubFlowStep>(2);
        flowSteps.add(EndFormSubFlowStep.BACK_TO_FORM);
        if (hasScoring())
            flowSteps.add(EndFormSubFlowStep.SCORING);
        if (hasPrinting())
            flowSteps.add(EndFormSubFlowStep.PRINTING);
        flowSteps.add(EndFormSubFlowStep.END_OF_FORM);
        mEndFormSubFlowNavigator = new EndFormSubFlowNavigator(flowSteps
                .toArray(new EndFormSubFlowStep[flowSteps.size()]));
    }

    private boolean hasScoring() {
        // Tests one bit of the mask: with mask 0x02, 0x02 & 0x01 is 0, so scoring is off.
        return (mTaroFormOptions & SCORING_FLAG) > 0;
    }

    private boolean hasPrinting() {
        return (mTaroFormOptions & PRINTING_FLAG) > 0;
    }

    @Override
    public int stepToNextScreenEvent() throws JavaRosaException {
        // The form index moves first, and each EVENT_END_OF_FORM it returns advances the sub-flow
        // one step. With both flags, the first three end-of-form events land on SCORING, PRINTING
        // and END_OF_FORM. Later ones stay at END_OF_FORM because next() stops at the last step.
        int newEvent = super.stepToNextScreenEvent();

        if (newEvent == FormEntryController.EVENT_END_OF_FORM) {
            mEndFormSubFlowNavigator.next();
        }

        return newEvent;
    }

    @Override
    public int stepToPreviousScreenEvent() throws JavaRosaException {
        // Backs the sub-flow up one step first, and moves the form index back only when this lands
        // on BACK_TO_FORM. In a full flow at PRINTING, one back step only reaches SCORING and the
        // index stays put. Once at BACK_TO_FORM, prev() stays at position 0, so every further back
        // step moves the form index.
        mEndFormSubFlowNavigator.prev();
        if (mEndFormSubFlowNavigator.currentStep() == EndFormSubFlowStep.BACK_TO_FORM) {
            super.stepToPreviousScreenEvent();
        }

        // Returns the event at the index as it now stands, not the value from the base step.
        return super.getEvent();
    }

    @Override
    public int jumpToIndex(FormIndex index) {
        // An end-of-form target skips the extra steps and lands on END_OF_FORM. A beginning or
        // in-form target resets to BACK_TO_FORM, so reaching the end again through
        // stepToNextScreenEvent goes through scoring and printing once more. Any other index
        // leaves the sub-flow unchanged.
        if (index.isEndOfFormIndex()) {
            mEndFormSubFlowNavigator.jumpTo(EndFormSubFlowStep.END_OF_FORM);
        }

        if (index.isBeginningOfFormIndex() || index.isInForm()) {
            mEndFormSubFlowNavigator.jumpTo(EndFormSubFlowStep.BACK_TO_FORM);
        }

        return super.jumpToIndex(index);
    }

    @Override
    public int validateAnswers(Boolean markCompleted) {
        // Extra checks run only when the base validation passed and the form is being marked
        // complete; markCompleted is unboxed here, so it must not be null.
        int result = super.validateAnswers(markCompleted);

        if (markCompleted && result == FormEntryController.ANSWER_OK) {
            ResponseValidator questionsValidator = new ResponseValidator(mQuestionsMetadata, mQuestionsMapping,
                    Taro.getInstance().getTaroLogger());

            ResponseValidator.Result validatorResult = questionsValidator
                    .validate(ODKForms.getQuestionList(this.copy()));
            // On failure the index jumps to the failing question, which also resets the sub-flow
            // to BACK_TO_FORM when that index is in the form. The caller then sees
            // ANSWER_CONSTRAINT_VIOLATED instead of ANSWER_OK.
            if (validatorResult.failure()) {
                jumpToIndex(validatorResult.getFormIndex());
                result = FormEntryController.ANSWER_CONSTRAINT_VIOLATED;
            }
        }

        return result;
    }

    @Override
    public void deleteRepeat() {
        // Attachments are marked before the base deletion, while the index still resolves to the
        // repeat's nodes.
        prepareAttachmentsFromRemovedSectionToDelete(getFormIndex());
        super.deleteRepeat();
    }

    @Override
    public void deleteRepeat(FormIndex formIndex) {
        prepareAttachmentsFromRemovedSectionToDelete(formIndex);
        super.deleteRepeat(formIndex);
    }

    private void prepareAttachmentsFromRemovedSectionToDelete(FormIndex formIndex) {
        try {
            AbstractTreeElement repeatSectionTreeElement;

            // At a group event the index points at the repeat itself; otherwise it points at a
            // question inside it, and the parent node is the repeat. Only direct children are
            // inspected.
            if (getEvent(formIndex) == FormEntryController.EVENT_GROUP) {
                repeatSectionTreeElement = getTreeElementForCurrentFormIndex(formIndex);
            } else {
                repeatSectionTreeElement = getTreeElementForCurrentFormIndex(formIndex).getParent();
            }
            for (int i = 0; i < repeatSectionTreeElement.getNumChildren(); i++) {
                AbstractTreeElement childTreeElement = repeatSectionTreeElement.getChildAt(i);
                // the binary data type holds attachment file names
                if (childTreeElement.getDataType() == Constants.DATATYPE_BINARY
                        && childTreeElement.getValue() != null
                        && childTreeElement.getValue() instanceof StringData) {
                    String answer = (String) childTreeElement.getValue()
                            .getValue();
                    // The answer is a file name in the instance's folder: with an instance at
                    // forms/a/a.xml and answer p.jpg, the marked path is forms/a/p.jpg.
                    String attachmentPath = getInstancePath().getParent() + File.separator + answer;
                    MediaSoftDeleter.getInstance().markLastFile(attachmentPath);
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure while resolving or marking is only logged, so the caller's
            // repeat deletion still goes ahead.
            Taro.getInstance().getTaroLogger()
                    .logAction(TAG,
                            "Something goes wrong with deleting attachments from removed section. Exception: " + e
                                    .getMessage());
        }
    }

    /**
     * Resolves the index's reference against the form's main instance.
     */
    private TreeElement getTreeElementForCurrentFormIndex(FormIndex formIndex) {
        return getFormEntryController().getModel().getForm().getInstance()
                .resolveReference(formIndex.getReference());
    }

    /**
     * Falls back to END_OF_FORM when no navigator is set.
     */
    public EndFormSubFlowStep getCurrentEndFormSubEvent() {
        EndFormSubFlowStep endFormSubFlowStep = EndFormSubFlowStep.END_OF_FORM;
        if (mEndFormSubFlowNavigator != null) {
            endFormSubFlowStep = mEndFormSubFlowNavigator.currentStep();
        }

        return endFormSubFlowStep;
    }

    /**
     * A step absent from this flow, such as SCORING without the scoring flag, lands on
     * BACK_TO_FORM.
     */
    public void jumpToEndFormSubEvent(EndFormSubFlowStep endFormSubEvent) {
        mEndFormSubFlowNavigator.jumpTo(endFormSubEvent);
    }

    //--------------------------------------------------------------------------------------
    //  Sub Flows
    //--------------------------------------------------------------------------------------

    /**
     * Additional steps of the navigation at the end of the form.
     */
    public static enum EndFormSubFlowStep {
        BACK_TO_FORM,
        SCORING,
        PRINTING,
        END_OF_FORM
    }

    /**
     * Cursor over a fixed step array whose position stays between 0 and length-1, so a non-empty
     * array is never indexed out of range. The controller above always passes two or more steps.
     */
    public static class EndFormSubFlowNavigator {
        private final EndFormSubFlowStep[] mFlow;
        private int mPosition;

        public EndFormSubFlowNavigator(EndFormSubFlowStep... flow) {
            super();
            mFlow = flow;
            mPosition = 0;
        }

        public EndFormSubFlowStep currentStep() {
            return mFlow[mPosition];
        }

        /**
         * Clamped at the last step: on a two-step flow, next() from position 1 returns END_OF_FORM
         * again.
         */
        public EndFormSubFlowStep next() {
            if (mPosition < mFlow.length - 1) {
                mPosition++;
            }
            return mFlow[mPosition];
        }

        public EndFormSubFlowStep prev() {
            if (mPosition > 0) {
                mPosition--;
            }
            return mFlow[mPosition];
        }

        public EndFormSubFlowStep jumpTo(EndFormSubFlowStep step) {
            // indexOf finds the first match, and the -1 for an unknown step becomes position 0.
            mPosition = Arrays.asList(mFlow).indexOf(step);
            if (mPosition < 0) {
                // step is not found in the flow
                mPosition = 0;
            }
            return mFlow[mPosition];
        }
    }
}
