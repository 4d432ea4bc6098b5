/*
 * Holds one job template as Gson reads it from the server answer. toDto builds the JobItemDto from
 * the id, name, instructions and status only; the task templates and drill downs are read
 * separately through their getters.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.dtos.JobItemDto;

/**
 * Gson-mapped job template sent by the server, with its tasks and its drill downs (each a list of
 * hierarchy levels, top level first).
 */
public class JobTemplate {

    @Expose
    @SerializedName("id")
    private String mJobTemplateId;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("instructions")
    private String mInstructions;

    @Expose
    @SerializedName("status")
    private String mStatus;

    /**
     * The lists start empty, so they stay empty when the JSON leaves them out.
     */
    @Expose
    @SerializedName("taskTemplates")
    private List<TaskTemplate> mTaskTemplates = new ArrayList<TaskTemplate>();

    @Expose
    @SerializedName("hierarchy")
    private List<List<Hierarchy>> mHierarchy = new ArrayList<List<Hierarchy>>();

    public String getJobTemplateId() {
        return mJobTemplateId;
    }

    public List<TaskTemplate> getTaskTemplates() {
        return mTaskTemplates;
    }

    /**
     * The outer list has one entry per drill down and the inner one holds its levels, so
     * get(0).get(0) is the first drill down's top level.
     */
    public List<List<Hierarchy>> getHierarchy() {
        return mHierarchy;
    }

    public JobItemDto toDto() {
        return new JobItemDto(mJobTemplateId, mName, mInstructions, mStatus);
    }
}
