/*
 * Gson fills the field by reflection, so no setter is needed.
 */
package org.aldevan.taro.forms.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped answer to the forms details request: {"formsMetadata": {"surveyVersions": [...]}}.
 */
public class FormsMetadataResponse {

    /**
     * The JSON key comes from the annotation, not from the field name; a missing key leaves the
     * field null.
     */
    @SerializedName("formsMetadata")
    private FormsMetadata mFormsMetadata;

    public FormsMetadata getFormsMetadata() {
        return mFormsMetadata;
    }
}
