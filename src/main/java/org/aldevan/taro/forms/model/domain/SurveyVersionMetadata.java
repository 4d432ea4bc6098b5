/*
 * Holds a survey version id together with the metadata of its questions, and answers whether any
 * of those questions is flagged for printing.
 */
package org.aldevan.taro.forms.model.domain;

import java.util.List;

public class SurveyVersionMetadata {

    private final String mSurveyVersionId;

    private final List<QuestionMetadata> mQuestionsMetadata;


    public SurveyVersionMetadata(String surveyVersionId, List<QuestionMetadata> questionsMetadata) {
        mSurveyVersionId = surveyVersionId;
        mQuestionsMetadata = questionsMetadata;
    }

    public boolean hasAnyMetadata() {
        return !mQuestionsMetadata.isEmpty();
    }

    /**
     * Stops at the first question whose isPrint is true; an empty list skips the loop and gives
     * false. The list must not be null, since hasAnyMetadata calls isEmpty on it.
     */
    public boolean printAnyQuestion() {
        boolean result = false;

        if (hasAnyMetadata()) {
            for (QuestionMetadata questionMetadata : mQuestionsMetadata) {
                if (questionMetadata.isPrint()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public String getSurveyVersionId() {
        return mSurveyVersionId;
    }

    public List<QuestionMetadata> getQuestionsMetadata() {
        return mQuestionsMetadata;
    }
}
