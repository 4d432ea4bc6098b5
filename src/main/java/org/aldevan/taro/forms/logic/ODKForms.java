/*
 * Builds FormQuestionAnswer lists from a JavaRosa form controller, either by stepping through
 * every event from the start of the form or from a map of form indices to answers. For each
 * question the name is the last segment of its bind reference, paired with its data type, required
 * flag and form index; an Answer is built only when a value exists, otherwise it stays null. The
 * stepping variant moves the controller and does not put it back.
 */
package org.aldevan.taro.forms.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryController;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.logic.FormController;

public final class ODKForms {

    private ODKForms() {
    }

    /**
     * Returns list of questions that satisfies given form controller.
     *
     * @param formControllerToBeProcessed form controller to be processed
     * @return list of questions within supplied form controller
     */
    public static List<FormQuestionAnswer> getQuestionList(FormController formControllerToBeProcessed) {
        List<FormQuestionAnswer> questions = new ArrayList<>();
        // Starting from the beginning so every question is visited; afterwards the controller is
        // left where the loop stopped, at the end of the form.
        formControllerToBeProcessed.jumpToIndex(FormIndex.createBeginningOfFormIndex());

        int event;
        while ((event = formControllerToBeProcessed.stepToNextEvent(true)) != FormEntryController.EVENT_END_OF_FORM) {
            switch (event) {
                // Only question events are collected; all other event types fall through the
                // switch and are stepped over.
                case FormEntryController.EVENT_QUESTION:
                    // retrieve question name from reference
                    final String bindValue = formControllerToBeProcessed.getQuestionPrompt().getQuestion().getBind().getReference().toString();
                    // e.g. "/data/household/age" gives "age".
                    final String questionName = bindValue.substring(bindValue.lastIndexOf('/') + 1);

                    final int dataType = formControllerToBeProcessed.getQuestionPrompt().getDataType();
                    final boolean required = formControllerToBeProcessed.getQuestionPrompt().isRequired();

                    FormQuestionAnswer.Answer answer = null;

                    // An unanswered question gets a null Answer rather than an empty one; the text
                    // here comes from the prompt's answer text.
                    if (formControllerToBeProcessed.getQuestionPrompt().getAnswerValue() != null) {
                        final IAnswerData answerValue = formControllerToBeProcessed.getQuestionPrompt().getAnswerValue();
                        final String answerText = formControllerToBeProcessed.getQuestionPrompt().getAnswerText();
                        answer = new FormQuestionAnswer.Answer(answerValue, answerText);
                    }

                    // The current index is stored so a failed ResponseValidator check can report
                    // where the question is.
                    questions.add(new FormQuestionAnswer(questionName, answer, dataType, required, formControllerToBeProcessed.getFormIndex()));
                    break;
            }
        }

        return questions;
    }

    /**
     * Prompts are looked up by each map key rather than by stepping, and the output follows the
     * map's iteration order.
     */
    public static List<FormQuestionAnswer> getQuestionList(FormController formControllerToBeProcessed, Map<FormIndex, IAnswerData> answers) {
        List<FormQuestionAnswer> questionsAnswers = new ArrayList<>();

        for (Map.Entry<FormIndex, IAnswerData> answerEntry : answers.entrySet()) {
            questionsAnswers.add(getFormQuestionAnswer(formControllerToBeProcessed.getQuestionPrompt(answerEntry.getKey()), answerEntry.getValue(), answerEntry.getKey()));
        }

        return questionsAnswers;
    }

    public static FormQuestionAnswer getFormQuestionAnswer(FormEntryPrompt formEntryPrompt, IAnswerData answerValue, FormIndex formIndex) {
        // retrieve question name from reference
        final String bindValue = formEntryPrompt.getQuestion().getBind().getReference().toString();
        final String questionName = bindValue.substring(bindValue.lastIndexOf('/') + 1);

        final int dataType = formEntryPrompt.getDataType();

        FormQuestionAnswer.Answer answer = null;

        if (answerValue != null) {
            // Here the display text comes from the answer value itself, not from the prompt.
            final String answerText = answerValue.getDisplayText();
            answer = new FormQuestionAnswer.Answer(answerValue, answerText);
        }

        return new FormQuestionAnswer(questionName, answer, dataType, formEntryPrompt.isRequired(), formIndex);
    }
}
