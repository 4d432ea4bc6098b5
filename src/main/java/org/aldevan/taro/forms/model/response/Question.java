/*
 * Gson-mapped record for one question in a survey version reply, exposed only through getters. The
 * JSON keys come from the SerializedName values, not from the Java field names.
 */
package org.aldevan.taro.forms.model.response;

import com.google.gson.annotations.SerializedName;

public class Question {

    @SerializedName("sectionPosition")
    private int mSectionPosition;

    @SerializedName("position")
    private int mPosition;

    @SerializedName("questionId")
    private String mQuestionID;

    @SerializedName("name")
    private String mQuestionName;

    @SerializedName("print")
    private boolean mPrint;

    /**
     * Both validation fields stay as the raw strings received; nothing in this class parses them.
     */
    @SerializedName("validation")
    private String mValidation;

    @SerializedName("validationFlags")
    private String mValidationFlags;

    @SerializedName("cascadingSelectId")
    private String mCascadingSelectId;

    public int getPosition() {
        return mPosition;
    }

    public String getQuestionID() {
        return mQuestionID;
    }

    public int getSectionPosition() {
        return mSectionPosition;
    }

    public String getQuestionName() {
        return mQuestionName;
    }

    public boolean isPrint() {
        return mPrint;
    }

    /**
     * Gives the same print flag as isPrint, but as an int: true yields 1 and false yields 0.
     */
    public int getPrint() {
        return mPrint ? 1 : 0;
    }

    public String getValidation() {
        return mValidation;
    }

    public String getValidationFlags() {
        return mValidationFlags;
    }

    public String getCascadingSelectId() {
        return mCascadingSelectId;
    }
}
