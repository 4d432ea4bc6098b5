/*
 * Gson-mapped top level of a forms metadata reply: the list found under the surveyVersions key.
 */
package org.aldevan.taro.forms.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FormsMetadata {

    @SerializedName("surveyVersions")
    private List<SurveyVersion> mSurveyVersions;

    public List<SurveyVersion> getSurveyVersions() {
        return mSurveyVersions;
    }
}
