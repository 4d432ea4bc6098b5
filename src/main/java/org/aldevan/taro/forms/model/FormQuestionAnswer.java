package org.aldevan.taro.forms.model;

import org.javarosa.core.model.FormIndex;
import org.javarosa.core.model.data.IAnswerData;

/**
 * This class is intended to contain question's answer.
 *
 */

public class FormQuestionAnswer {

    /**
     * Name of a question
     */
    private final String mQuestionName;

    /**
     * This class contains actual JavaRosa's answer, as well as question's text representation
     */
    private final Answer mAnswer;

    /**
     * Possible question's data type
     */
    private final int mDataType;

    /**
     * A flag which shows whether question is required
     */
    private final boolean mRequired;

    /**
     * FormIndex of this question
     */
    private final FormIndex mFormIndex;

    public FormQuestionAnswer(String questionName, Answer answer, int dataType, boolean required,
                              FormIndex formIndex) {
        mQuestionName = questionName;
        mAnswer = answer;
        mDataType = dataType;
        mRequired = required;
        mFormIndex = formIndex;
    }

    public String getQuestionName() {
        return mQuestionName;
    }

    public Answer getAnswer() {
        return mAnswer;
    }

    public int getDataType() {
        return mDataType;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public FormIndex getFormIndex() {
        return mFormIndex;
    }

    /**
     * True only when an Answer exists and its JavaRosa value holds a non-null value; the text
     * plays no part.
     */
    public boolean hasAnswer() {
        return mAnswer != null && mAnswer.notEmpty();
    }


    public static class Answer {

        /**
         * JavaRosa answer
         */
        private final IAnswerData mValue;

        /**
         * Text representation of this answer
         */
        private final String mText;

        public Answer(IAnswerData value, String text) {
            mValue = value;
            mText = text;
        }

        public IAnswerData getValue() {
            return mValue;
        }

        public String getText() {
            return mText;
        }

        /**
         * Empty when there is no JavaRosa value or that value's own getValue() is null, even if a
         * text is set.
         */
        public boolean empty() {
            return mValue == null || mValue.getValue() == null;
        }

        public boolean notEmpty() {
            return !empty();
        }
    }
}
