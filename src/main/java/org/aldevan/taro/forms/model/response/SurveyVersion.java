/*
 * Gson-mapped survey version from a forms metadata reply: its id under surveyVersionId and its
 * question list under questions.
 */
package org.aldevan.taro.forms.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SurveyVersion {

    @SerializedName("surveyVersionId")
    private String mSurveyVersionID;

    @SerializedName("questions")
    private List<Question> mQuestions;

    public String getSurveyVersionID() {
        return mSurveyVersionID;
    }

    public List<Question> getQuestions() {
        return mQuestions;
    }
}
