/*
 * Pairs a form question's name and chosen option ids with a two-number position. Index works out
 * that position once, from the JavaRosa FormIndex, by taking its outermost and innermost levels.
 * Callers read the answers only after hasAnswers, since the list may be null.
 */
package org.aldevan.taro.scoring.model;

import java.util.List;

import org.javarosa.core.model.FormIndex;

/**
 * A question of the filled form as scoring sees it: its name, where it stands in the form and the
 * options chosen.
 */
public class FormQuestion {

    private final String mQuestionName;
    private final Index mIndex;
    private final List<Answer> mAnswers;

    /**
     * @param answers the chosen options, or null when the question has no answer
     */
    public FormQuestion(String questionName, FormIndex formIndex, List<Answer> answers) {
        mQuestionName = questionName;
        // The position is worked out once here; the FormIndex itself is not kept.
        mIndex = new Index(formIndex);
        mAnswers = answers;
    }

    public boolean hasAnswers() {
        // A null list and an empty list both give false, so a true result means getAnswers can be
        // looped over without a null check.
        return mAnswers != null && !mAnswers.isEmpty();
    }

    public String getQuestionName() {
        return mQuestionName;
    }

    public List<Answer> getAnswers() {
        // May be null; call hasAnswers first.
        return mAnswers;
    }

    public Index getIndex() {
        return mIndex;
    }

    /**
     * A chosen option: its id (the value stored in the form). Scoring matches ids only, so the
     * label it is built with is not kept.
     */
    public static class Answer {

        private final String mOptionID;

        public Answer(String name, String optionID) {
            mOptionID = optionID;
        }

        public String getOptionID() {
            return mOptionID;
        }
    }

    /**
     * The question's place as the scoring data counts it: the section is the top-level group, the
     * question its place inside that group (counted at the question's own level). A question
     * outside any group is in section 0 at its top-level place.
     */
    public static class Index {

        private final int mSectionIndex;
        private final int mQuestionIndex;

        Index(FormIndex formIndex) {
            // Walks to the deepest level of the index, which holds the question's own place.
            FormIndex level = formIndex;
            while (level.getNextLevel() != null) {
                level = level.getNextLevel();
            }
            // A single level means the question is in no group, so its section is 0. For example,
            // a top-level question at place 3 gives section 0, question 3.
            if (level == formIndex) {
                mSectionIndex = 0;
            } else {
                // formIndex is the outermost level, so its local index is the place of the
                // top-level group; any middle levels are skipped. For example, question 2 in a
                // subgroup of the group at top-level place 4 gives section 4, question 2.
                mSectionIndex = formIndex.getLocalIndex();
            }
            mQuestionIndex = level.getLocalIndex();
        }

        public int getSectionIndex() {
            return mSectionIndex;
        }

        public int getQuestionIndex() {
            return mQuestionIndex;
        }
    }
}
