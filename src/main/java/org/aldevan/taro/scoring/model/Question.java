/*
 * Gson-bound record of a scored question: its id, its name and its place, given as a section
 * position plus a position within that section. Every field has a plain getter and setter.
 */
package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped form question a scored option belongs to, located by its section and its position
 * in that section.
 */
public class Question {

    @SerializedName("id")
    private String mQuestionID;

    @SerializedName("name")
    private String mQuestionName;

    /**
     * An int field missing from the JSON is left at 0 by Gson.
     */
    @SerializedName("position")
    private int mPosition;

    /**
     * Defaults to 0 in the same way when absent from the JSON.
     */
    @SerializedName("sectionPosition")
    private int mSectionPosition;

    public String getQuestionID() {
        return mQuestionID;
    }

    public void setQuestionID(String questionID) {
        mQuestionID = questionID;
    }

    public String getQuestionName() {
        return mQuestionName;
    }

    public void setQuestionName(String questionName) {
        mQuestionName = questionName;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getSectionPosition() {
        return mSectionPosition;
    }

    public void setSectionPosition(int sectionPosition) {
        mSectionPosition = sectionPosition;
    }
}
