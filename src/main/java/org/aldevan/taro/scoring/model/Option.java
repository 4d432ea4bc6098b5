/*
 * Describes one answer option as Gson reads it: its id, its label and the question it belongs to.
 * A question id kept apart from the JSON can also be set on it.
 */
package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped answer option of a question that a score value rewards.
 */
public class Option {

    /**
     * The JSON keys are the SerializedName values, so renaming the Java fields does not change
     * what is read or written.
     */
    @SerializedName("id")
    private String mOptionID;

    @SerializedName("name")
    private String mName;

    @SerializedName("question")
    private Question mQuestion;

    /**
     * Set when read from the database; the server gives the whole question instead.
     */
    private transient String mQuestionID;

    public String getOptionID() {
        return mOptionID;
    }

    public void setOptionID(String optionID) {
        mOptionID = optionID;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Question getQuestion() {
        return mQuestion;
    }

    public void setQuestion(Question question) {
        mQuestion = question;
    }

    public void setQuestionID(String questionID) {
        mQuestionID = questionID;
    }
}
