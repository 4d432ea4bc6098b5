/*
 * Holds one task template as Gson reads it. toDto copies the id, name, type, instructions, form
 * version, title, form id and position into a TaskItemDto along with the job template id; the
 * resource fields and mappings stay here and are read through their getters.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.dtos.TaskItemDto;

/**
 * Gson-mapped task template of a job template. A collect data task names its form (survey
 * version id, title and version number); a resource task names its media resource.
 */
public class TaskTemplate {

    @Expose
    @SerializedName("id")
    private String mTaskTemplateId;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("type")
    private String mType;

    @Expose
    @SerializedName("instructions")
    private String mInstructions;

    /**
     * A primitive, so a template whose JSON leaves it out gets position 0; mFormVersion behaves
     * the same way.
     */
    @Expose
    @SerializedName("position")
    private int mPosition;

    @Expose
    @SerializedName("formId")
    private String mFormId;

    @Expose
    @SerializedName("formTitle")
    private String mFormTitle;

    @Expose
    @SerializedName("formVersion")
    private int mFormVersion;

    @Expose
    @SerializedName("resourceId")
    private String mResourceId;

    @Expose
    @SerializedName("resourceTitle")
    private String mResourceTitle;

    @Expose
    @SerializedName("resourceVersion")
    private String mResourceVersion;

    /**
     * Starts empty, so it stays empty when the JSON leaves it out.
     */
    @Expose
    @SerializedName("mappings")
    private List<Mapping> mMappings = new ArrayList<Mapping>();

    public String getTaskTemplateId() {
        return mTaskTemplateId;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public String getResourceTitle() {
        return mResourceTitle;
    }

    public String getResourceVersion() {
        return mResourceVersion;
    }

    public List<Mapping> getMappings() {
        return mMappings;
    }

    public TaskItemDto toDto(String jobTemplateId) {
        // Arguments are positional: form version, then title, then form id, then position, then
        // the job template id passed in.
        return new TaskItemDto(mTaskTemplateId, mName, mType, mInstructions, mFormVersion,
                mFormTitle, mFormId, mPosition, jobTemplateId);
    }
}
