/*
 * Wraps a JavaRosa FormEntryController to move between whole screens and to store, check and
 * serialize answers. Screen stepping calls the controller's single-event steps in a loop and
 * judges each stop with private helpers. These helpers walk the FormDef element chain that matches
 * the index's levels and read group appearances. The controller's current index is the state
 * everything shares: most public methods read it, and the stepping, deleting and validating
 * methods leave it at their result. Runtime failures from JavaRosa during stepping, table building
 * and saving come back as JavaRosaException.
 */
package org.raltalor.collect.android.logic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.GroupDef;
import org.javarosa.core.model.IFormElement;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.form.api.FormEntryCaption;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryModel;
import org.javarosa.form.api.FormEntryPrompt;
import org.javarosa.model.xform.XFormSerializingVisitor;
import org.raltalor.collect.android.exception.JavaRosaException;

/**
 * Steps through a loaded form and answers it, over JavaRosa's FormEntryController.
 *
 * A screen is what the form entry shows at once: one question; a field-list group (a group with
 * the appearance "field-list") with all its questions; a table, that is every row of a repeat whose
 * appearance (or the appearance of the group right around it) contains "table", each row holding
 * the questions of one repeat instance; a new-repeat prompt; or the end of the form.
 */
public class FormController {

    private static final String FIELD_LIST_APPEARANCE = "field-list";
    private static final String TABLE_APPEARANCE = "table";

    private final File mMediaFolder;
    private final FormEntryController mFormEntryController;
    private final File mInstancePath;
    /**
     * Kept here so the question can be found again when the other activity returns; copy() carries
     * it over.
     */
    private FormIndex mIndexWaitingForData;
    /**
     * Only stored and handed out here; copy() shares this same map object rather than a copy of
     * it.
     */
    private HashMap<String, String> mItemsetHashes;

    /**
     * A screen answer that did not pass: the question's index and JavaRosa's answer status
     * (FormEntryController.ANSWER_REQUIRED_BUT_EMPTY or ANSWER_CONSTRAINT_VIOLATED).
     */
    public static class FailedConstraint {
        public final FormIndex index;
        public final int status;

        FailedConstraint(FormIndex index, int status) {
            this.index = index;
            this.status = status;
        }
    }

    /**
     * @param mediaFolder         the folder of the form's media files
     * @param formEntryController the controller over the form, with its instance loaded
     * @param instancePath        the file the filled-in instance is saved to
     */
    public FormController(File mediaFolder, FormEntryController formEntryController, File instancePath) {
        mMediaFolder = mediaFolder;
        mFormEntryController = formEntryController;
        mInstancePath = instancePath;
    }

    public File getMediaFolder() {
        return mMediaFolder;
    }

    public FormEntryController getFormEntryController() {
        return mFormEntryController;
    }

    public File getInstancePath() {
        return mInstancePath;
    }

    public FormDef getFormDef() {
        return mFormEntryController.getModel().getForm();
    }

    public String getFormTitle() {
        return mFormEntryController.getModel().getFormTitle();
    }

    /**
     * The index of the question whose answer comes back from another activity (camera, gallery,
     * scanner...), or null.
     */
    public FormIndex getIndexWaitingForData() {
        return mIndexWaitingForData;
    }

    public void setIndexWaitingForData(FormIndex index) {
        mIndexWaitingForData = index;
    }

    public HashMap<String, String> getItemsetHashes() {
        return mItemsetHashes;
    }

    public void setItemsetHashes(HashMap<String, String> itemsetHashes) {
        mItemsetHashes = itemsetHashes;
    }

    /**
     * A controller over the same form and answers that steps on its own: moving it leaves this
     * one where it is.
     */
    public FormController copy() {
        // The new model is built over the same FormDef, so the instance and its answers are
        // shared; only the position is independent, and an answer saved through the copy shows in
        // this controller too.
        FormEntryController formEntryController = new FormEntryController(new FormEntryModel(getFormDef()));
        // Starts the copy on this controller's current index, so both stand on the same screen
        // until one moves.
        formEntryController.jumpToIndex(getFormIndex());
        FormController copy = new FormController(mMediaFolder, formEntryController, mInstancePath);
        copy.mIndexWaitingForData = mIndexWaitingForData;
        copy.mItemsetHashes = mItemsetHashes;
        return copy;
    }

    public FormIndex getFormIndex() {
        return mFormEntryController.getModel().getFormIndex();
    }

    public int getEvent() {
        return mFormEntryController.getModel().getEvent();
    }

    public int getEvent(FormIndex index) {
        return mFormEntryController.getModel().getEvent(index);
    }

    public int jumpToIndex(FormIndex index) {
        return mFormEntryController.jumpToIndex(index);
    }

    /**
     * Moves to the next relevant event, into groups too (every caller passes true).
     */
    public int stepToNextEvent(boolean stepIntoGroup) {
        return mFormEntryController.stepToNextEvent();
    }

    /**
     * Moves to the next index, relevant or not; new-repeat prompts are visited too.
     */
    public int stepToNextEventIncludeNotRelevantIndices() {
        FormEntryModel model = mFormEntryController.getModel();
        // incrementIndex with descend true also steps into children, and nothing here checks
        // relevance. jumpToIndex then returns the event found at the new index.
        return mFormEntryController.jumpToIndex(model.incrementIndex(model.getFormIndex(), true));
    }

    /**
     * Moves to the next screen: past the field-list group or table shown now, over plain groups
     * and repeat junctures.
     */
    public int stepToNextScreenEvent() throws JavaRosaException {
        try {
            // Already at the end there is nothing to step to, and stepping would not change the
            // result.
            int event = getEvent();
            if (event == FormEntryController.EVENT_END_OF_FORM) {
                return event;
            }

            FormIndex start = getFormIndex();
            // When the screen being left is a field-list group, every index below it belongs to
            // that screen and is passed over by the loop.
            FormIndex fieldList = isFieldListGroup(start) ? start : null;
            // A table is left when its screen is shown; a row that was just added (the controller
            // stands on its repeat event) is entered instead.
            String table = event == FormEntryController.EVENT_REPEAT ? null : getTableKey(start);

            // Each step moves one relevant event. The loop stops at the first one that
            // isNextScreenEvent accepts, or at the end. For example, from a field-list group
            // holding three questions, the three questions are skipped and the first event outside
            // the group ends the loop.
            do {
                event = mFormEntryController.stepToNextEvent();
            } while (event != FormEntryController.EVENT_END_OF_FORM
                    && !isNextScreenEvent(event, fieldList, table));

            return event;
        } catch (RuntimeException e) {
            throw new JavaRosaException(e);
        }
    }

    /**
     * Judges whether the event just reached opens a new screen. It needs the field-list group and
     * table key of the screen being left, and the order of its checks decides which rule wins.
     */
    private boolean isNextScreenEvent(int event, FormIndex fieldList, String table) {
        FormIndex index = getFormIndex();

        // A new-repeat prompt is its own screen, except when it lies inside the field-list group
        // being left, where it is shown with that group.
        if (event == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
            return fieldList == null || !isInside(fieldList, index);
        }
        // Anything else inside the field-list group being left is already on the screen being
        // left.
        if (fieldList != null && isInside(fieldList, index)) {
            return false;
        }

        String indexTable = getTableKey(index);
        // Inside a table only a question opens a screen, and only one of a different table. Group
        // and repeat events of a table, and further rows of the table being left (they share its
        // key), are passed over. With a null table, the first question of any table stops the
        // loop.
        if (indexTable != null) {
            return !indexTable.equals(table) && event == FormEntryController.EVENT_QUESTION;
        }

        // Outside tables, a question stops the loop unless an enclosing group is a field list. A
        // group or repeat stops only when it is itself a field list and is not nested in another
        // one.
        switch (event) {
            case FormEntryController.EVENT_QUESTION:
                return !isInFieldList(index, false);
            case FormEntryController.EVENT_GROUP:
            case FormEntryController.EVENT_REPEAT:
                return isFieldListGroup(index) && !isInFieldList(index, false);
            default:
                return false;
        }
    }

    /**
     * Moves to the previous screen: before the table shown now, over new-repeat prompts, plain
     * groups and repeat junctures, up to the field-list group of a question on one.
     */
    public int stepToPreviousScreenEvent() throws JavaRosaException {
        try {
            // At the beginning there is no earlier screen, so the event is returned unchanged.
            int event = getEvent();
            if (event == FormEntryController.EVENT_BEGINNING_OF_FORM) {
                return event;
            }

            // Where a row was just removed (the controller stands on the next row's repeat event
            // or on the new-repeat prompt), the table itself is the previous screen.
            String table = event == FormEntryController.EVENT_REPEAT
                    || event == FormEntryController.EVENT_PROMPT_NEW_REPEAT ? null : getTableKey(getFormIndex());

            // Steps back one relevant event at a time until isPreviousScreenEvent accepts one or
            // the beginning is reached; the loop below may then move further back.
            do {
                event = mFormEntryController.stepToPreviousEvent();
            } while (event != FormEntryController.EVENT_BEGINNING_OF_FORM
                    && !isPreviousScreenEvent(event, table));

            // A question (or group) inside a field-list group is shown on the group's screen.
            while (event != FormEntryController.EVENT_BEGINNING_OF_FORM && getTableKey(getFormIndex()) == null
                    && isInFieldList(getFormIndex(), false)) {
                event = mFormEntryController.stepToPreviousEvent();
            }

            return event;
        } catch (RuntimeException e) {
            throw new JavaRosaException(e);
        }
    }

    /**
     * New-repeat prompts and repeat junctures never open a screen going backwards, and neither do
     * indices of the table being left. The first index of any other table is accepted at once,
     * whatever its event.
     */
    private boolean isPreviousScreenEvent(int event, String table) {
        FormIndex index = getFormIndex();
        String indexTable = getTableKey(index);

        if (event == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                || event == FormEntryController.EVENT_REPEAT_JUNCTURE
                || (indexTable != null && indexTable.equals(table))) {
            return false;
        }
        if (indexTable != null) {
            return true;
        }

        switch (event) {
            case FormEntryController.EVENT_QUESTION:
                return true;
            case FormEntryController.EVENT_GROUP:
            case FormEntryController.EVENT_REPEAT:
                // A group counts only when it is, or sits in, a field list. A nested one is then
                // walked up to the outermost field-list group by the caller's second loop.
                return isInFieldList(index, true);
            default:
                return false;
        }
    }

    /**
     * True when the current screen shows questions: a question, or a field-list group.
     */
    public boolean currentPromptIsQuestion() {
        // indexIsInFieldList uses includeSelf true, so a plain group nested inside a field-list
        // group also counts as a question screen.
        int event = getEvent();
        return event == FormEntryController.EVENT_QUESTION
                || ((event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT)
                && indexIsInFieldList());
    }

    /**
     * True when the controller stands on a question itself.
     */
    public boolean currentCaptionPromptIsQuestion() {
        return getEvent() == FormEntryController.EVENT_QUESTION;
    }

    public FormEntryPrompt getQuestionPrompt() {
        return mFormEntryController.getModel().getQuestionPrompt();
    }

    public FormEntryPrompt getQuestionPrompt(FormIndex index) {
        return mFormEntryController.getModel().getQuestionPrompt(index);
    }

    public FormEntryCaption getCaptionPrompt() {
        return mFormEntryController.getModel().getCaptionPrompt();
    }

    /**
     * The prompts of the current screen: its question, or every relevant question of its
     * field-list group.
     */
    public FormEntryPrompt[] getQuestionPrompts() {
        FormEntryModel model = mFormEntryController.getModel();
        FormIndex start = getFormIndex();
        List<FormEntryPrompt> prompts = new ArrayList<FormEntryPrompt>();

        // Walks every index after the group in form order, including nested groups because descend
        // is true, and stops at the first index not below the group. Because incrementIndex does
        // not skip non-relevant indices, relevance is checked here.
        if (getEvent() == FormEntryController.EVENT_QUESTION) {
            prompts.add(getQuestionPrompt());
        } else {
            FormIndex index = model.incrementIndex(start, true);
            while (index.isInForm() && isInside(start, index)) {
                if (model.getEvent(index) == FormEntryController.EVENT_QUESTION && model.isIndexRelevant(index)) {
                    prompts.add(model.getQuestionPrompt(index));
                }
                index = model.incrementIndex(index, true);
            }
        }

        return prompts.toArray(new FormEntryPrompt[prompts.size()]);
    }

    /**
     * The captions of the groups the current screen is in, outermost first.
     */
    public FormEntryCaption[] getGroupsForCurrentIndex() {
        FormEntryCaption[] captions = mFormEntryController.getModel().getCaptionHierarchy();
        // On a question the last caption is the question itself and is dropped; for example, [G1,
        // G2, Q] becomes [G1, G2]. On a group screen the group stays in the result.
        if (getEvent() != FormEntryController.EVENT_QUESTION || captions.length == 0) {
            return captions;
        }

        FormEntryCaption[] groups = new FormEntryCaption[captions.length - 1];
        System.arraycopy(captions, 0, groups, 0, groups.length);
        return groups;
    }

    /**
     * The text of the innermost group around the current index (at a new-repeat prompt, the
     * repeat's).
     */
    public String getLastGroupText() {
        FormEntryCaption[] captions = mFormEntryController.getModel().getCaptionHierarchy();
        // Null when there is no caption at all, as at the beginning or end of the form.
        return captions.length == 0 ? null : captions[captions.length - 1].getLongText();
    }

    /**
     * Adds a repeat instance at the current new-repeat prompt.
     */
    public void newRepeat() {
        mFormEntryController.newRepeat();
    }

    /**
     * Removes the repeat instance the controller stands in, and moves to where it was.
     */
    public void deleteRepeat() {
        FormIndex index = mFormEntryController.deleteRepeat();
        // The controller is moved to the index JavaRosa returns, so its position and event match
        // that index.
        mFormEntryController.jumpToIndex(index);
    }

    /**
     * Removes the repeat instance that holds the given index, and moves to where it was.
     */
    public void deleteRepeat(FormIndex formIndex) {
        FormIndex index = mFormEntryController.deleteRepeat(formIndex);
        mFormEntryController.jumpToIndex(index);
    }

    /**
     * The position (0 for the first) of the repeat instance that holds the index, among its
     * repeat's instances.
     */
    public int getRepeatCountForIndex(FormIndex formIndex) {
        List<IFormElement> elements = getElementChain(formIndex);
        int count = 0;
        FormIndex level = formIndex;
        // Each repeat level overwrites count, so the innermost repeat wins, and an index in no
        // repeat gives 0 just like a first instance. For example, an index in instance 2 of repeat
        // R inside instance 1 of repeat S gives 2.
        for (IFormElement element : elements) {
            if (element instanceof GroupDef && ((GroupDef) element).getRepeat()) {
                count = level.getInstanceIndex();
            }
            level = level.getNextLevel();
        }
        return count;
    }

    public boolean indexIsInFieldList() {
        return isInFieldList(getFormIndex(), true);
    }

    public boolean indexIsInTable(FormIndex index) {
        return getTableKey(index) != null;
    }

    public boolean indexIsInUnlimitedRepeatSection() {
        return indexIsInUnlimitedRepeatSection(getFormIndex());
    }

    /**
     * True when the innermost repeat around the index takes any number of instances: it has no
     * count and allows adding and removing.
     */
    public boolean indexIsInUnlimitedRepeatSection(FormIndex index) {
        GroupDef repeat = null;
        // The last repeat found in the chain, outermost first, is the innermost one.
        for (IFormElement element : getElementChain(index)) {
            if (element instanceof GroupDef && ((GroupDef) element).getRepeat()) {
                repeat = (GroupDef) element;
            }
        }
        // A repeat with a count reference has its number of instances set by the form, and one
        // marked noAddRemove has a fixed set of instances; either makes it not unlimited.
        return repeat != null && repeat.getCountReference() == null && !repeat.noAddRemove;
    }

    /**
     * The questions of the table shown now, one array per row (repeat instance), in form order.
     */
    public List<FormEntryPrompt[]> getQuestionsTable() throws JavaRosaException {
        try {
            FormEntryModel model = mFormEntryController.getModel();
            // When the current index is in no table the key is null, the loop never runs, and an
            // empty list is returned.
            String table = getTableKey(getFormIndex());
            Map<Integer, List<FormEntryPrompt>> rows = new LinkedHashMap<Integer, List<FormEntryPrompt>>();

            // Scans the whole form from its first index, not just the current repeat. Every
            // question carrying the same table key is a cell, relevant or not.
            FormIndex index = model.incrementIndex(FormIndex.createBeginningOfFormIndex(), true);
            while (table != null && index.isInForm()) {
                if (model.getEvent(index) == FormEntryController.EVENT_QUESTION && table.equals(getTableKey(index))) {
                    // Rows are keyed by the repeat instance index. The LinkedHashMap keeps them in
                    // the order first seen, which is form order.
                    int row = getRepeatCountForIndex(index);
                    if (!rows.containsKey(row)) {
                        rows.put(row, new ArrayList<FormEntryPrompt>());
                    }
                    rows.get(row).add(model.getQuestionPrompt(index));
                }
                index = model.incrementIndex(index, true);
            }

            List<FormEntryPrompt[]> questionsTable = new ArrayList<FormEntryPrompt[]>();
            for (List<FormEntryPrompt> row : rows.values()) {
                questionsTable.add(row.toArray(new FormEntryPrompt[row.size()]));
            }
            return questionsTable;
        } catch (RuntimeException e) {
            throw new JavaRosaException(e);
        }
    }

    /**
     * Stores the answers of a screen, checking each against its required flag and constraint
     * when asked to.
     *
     * @return null when every answer was stored, else the first one that did not pass
     */
    public Object saveAllScreenAnswers(LinkedHashMap<FormIndex, IAnswerData> answers, boolean evaluateConstraints)
            throws JavaRosaException {
        try {
            // The map's insertion order is the screen order. Answers before a failing one are
            // already handled when it returns, and later ones are not touched.
            for (Map.Entry<FormIndex, IAnswerData> answer : answers.entrySet()) {
                FormIndex index = answer.getKey();
                // Keys that are not questions at that index, such as groups, are skipped.
                if (getEvent(index) != FormEntryController.EVENT_QUESTION) {
                    continue;
                }

                if (evaluateConstraints) {
                    // answerQuestion evaluates the required flag and the constraint. Any status
                    // other than ANSWER_OK ends the loop with that question and status.
                    int status = mFormEntryController.answerQuestion(index, answer.getValue(), true);
                    if (status != FormEntryController.ANSWER_OK) {
                        return new FailedConstraint(index, status);
                    }
                } else {
                    // Without checks, saveAnswer stores the value as given, so required or
                    // constraint violations are not reported.
                    mFormEntryController.saveAnswer(index, answer.getValue(), true);
                }
            }
            return null;
        } catch (RuntimeException e) {
            throw new JavaRosaException(e);
        }
    }

    /**
     * Checks every relevant answer of the form against its required flag and constraint when the
     * form is to be marked completed. On a failure the controller moves to that question.
     *
     * @return FormEntryController.ANSWER_OK, or the failing answer's status
     */
    public int validateAnswers(Boolean markCompleted) {
        // A null Boolean throws a NullPointerException on unboxing; false skips all checks.
        if (!markCompleted) {
            return FormEntryController.ANSWER_OK;
        }

        FormIndex start = getFormIndex();
        // Standing before the first event makes the loop visit every relevant question from the
        // first. Non-relevant ones are skipped by stepToNextEvent.
        mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());

        int event;
        while ((event = mFormEntryController.stepToNextEvent()) != FormEntryController.EVENT_END_OF_FORM) {
            if (event == FormEntryController.EVENT_QUESTION) {
                FormIndex index = getFormIndex();
                // Re-answers each question with its current value, which makes JavaRosa evaluate
                // its required flag and constraint again.
                int status = mFormEntryController.answerQuestion(index, getQuestionPrompt().getAnswerValue(), true);
                if (status != FormEntryController.ANSWER_OK) {
                    // On a failure the controller is left on the failing question so it can be
                    // shown. Only when every answer passes is the starting index restored.
                    jumpToIndex(index);
                    return status;
                }
            }
        }

        mFormEntryController.jumpToIndex(start);
        return FormEntryController.ANSWER_OK;
    }

    /**
     * Runs the form's end-of-form calculations (end time and the like), for a completed form.
     */
    public boolean postProcessInstance() {
        return getFormDef().postProcessInstance();
    }

    /**
     * The filled-in instance as XML.
     */
    public byte[] getFilledInFormXml() throws IOException {
        // Only the main instance is serialized, with the answers as stored now.
        return new XFormSerializingVisitor().serializeInstance(getFormDef().getMainInstance());
    }

    /**
     * The form id: the instance root's id attribute, else the root's name.
     */
    public String getFormId() {
        TreeElement root = getFormDef().getMainInstance().getRoot();
        // A null namespace reads a plain attribute on the root element.
        String id = root.getAttributeValue(null, "id");
        return id != null ? id : root.getName();
    }

    /**
     * The version attribute of the instance root, or null.
     */
    public String getFormVersion() {
        return getFormDef().getMainInstance().getRoot().getAttributeValue(null, "version");
    }

    //--------------------------------------------------------------------------------------
    //  Form structure
    //--------------------------------------------------------------------------------------

    /**
     * The form element at each level of the index, outermost first; empty outside the form.
     */
    private List<IFormElement> getElementChain(FormIndex index) {
        List<IFormElement> elements = new ArrayList<IFormElement>();
        if (index == null || !index.isInForm()) {
            return elements;
        }

        // Starts at the FormDef and, at each index level, takes the child at that level's local
        // index. For example, levels with local indices 1 then 0 give [form child 1, its child 0].
        IFormElement element = getFormDef();
        for (FormIndex level = index; level != null; level = level.getNextLevel()) {
            List<IFormElement> children = element.getChildren();
            // A missing child list or an out-of-range local index ends the chain early, instead of
            // throwing.
            if (children == null || level.getLocalIndex() < 0 || level.getLocalIndex() >= children.size()) {
                break;
            }
            element = children.get(level.getLocalIndex());
            elements.add(element);
        }
        return elements;
    }

    private static boolean hasAppearance(IFormElement element, String appearance) {
        String value = element instanceof GroupDef ? ((GroupDef) element).getAppearanceAttr() : null;
        // Matching is lower-cased and by substring, so "Field-List" matches, and so does any
        // appearance that contains the word, such as "minimal table".
        return value != null && value.toLowerCase().contains(appearance);
    }

    /**
     * True when the index is a group or repeat with the appearance "field-list".
     */
    private boolean isFieldListGroup(FormIndex index) {
        List<IFormElement> elements = getElementChain(index);
        // The last element of the chain is the index's own element.
        return !elements.isEmpty() && elements.get(elements.size() - 1) instanceof GroupDef
                && hasAppearance(elements.get(elements.size() - 1), FIELD_LIST_APPEARANCE);
    }

    /**
     * True when a group around the index (or, with includeSelf, the index itself) is a field list.
     */
    private boolean isInFieldList(FormIndex index, boolean includeSelf) {
        List<IFormElement> elements = getElementChain(index);
        // Without includeSelf, the index's own element is left out and only enclosing groups are
        // checked. For example, a question in field-list group G has the chain [G, Q]: G is
        // checked and the result is true, while G's own index with false checks nothing and gives
        // false.
        int last = includeSelf ? elements.size() : elements.size() - 1;
        for (int i = 0; i < last; i++) {
            if (hasAppearance(elements.get(i), FIELD_LIST_APPEARANCE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names the table (the repeat shown as a table) that holds the index, the same for all its
     * rows and for its new-repeat prompt; null when the index is in no table.
     */
    private String getTableKey(FormIndex index) {
        List<IFormElement> elements = getElementChain(index);
        StringBuilder key = new StringBuilder();
        FormIndex level = index;

        for (int i = 0; i < elements.size(); i++) {
            IFormElement element = elements.get(i);
            // The key records every level's local index and, up to the table, each instance index.
            // For example, levels 2 (instance 0) then 1 (a table repeat) give "/2_0/1".
            key.append('/').append(level.getLocalIndex());

            // A repeat is a table when its own appearance, or that of the element one level up,
            // contains "table".
            if (element instanceof GroupDef && ((GroupDef) element).getRepeat()
                    && (hasAppearance(element, TABLE_APPEARANCE)
                    || (i > 0 && hasAppearance(elements.get(i - 1), TABLE_APPEARANCE)))) {
                // The key ends before the repeat's own instance index, so every row and the
                // new-repeat prompt of that repeat get the same key.
                return key.toString();
            }

            key.append('_').append(level.getInstanceIndex());
            level = level.getNextLevel();
        }
        return null;
    }

    /**
     * True when the index lies below the given group index (in the same instance of it).
     */
    private static boolean isInside(FormIndex group, FormIndex index) {
        if (group == null || index == null || !group.isInForm() || !index.isInForm()) {
            return false;
        }
        // References include each level's multiplicity, so an index in another instance of the
        // same repeat is not inside. With properParent true, the group's own index is not inside
        // itself.
        return group.getReference().isParentOf(index.getReference(), true);
    }
}
