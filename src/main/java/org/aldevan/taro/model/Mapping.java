/*
 * Gson fills the level, field and question from the server answer; the task id is set afterwards
 * through setTaskId.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped link between a form question and a field of a record chosen in a drill down: the
 * question is prefilled with the field's value. objectId is the hierarchy level the record comes
 * from. The task id is not sent by the server; the sync sets it.
 */
public class Mapping {

    @Expose
    @SerializedName("objectId")
    private String mObjectId;

    @Expose
    @SerializedName("field")
    private String mField;

    @Expose
    @SerializedName("question")
    private String mQuestion;

    /**
     * Carries no Gson annotations and stays null until setTaskId is called.
     */
    private String mTaskId;

    public String getObjectId() {
        return mObjectId;
    }

    public String getField() {
        return mField;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public void setTaskId(String taskId) {
        mTaskId = taskId;
    }
}
