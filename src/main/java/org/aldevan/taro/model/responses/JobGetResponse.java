/*
 * Holds one sync answer as Gson reads it. Every list starts empty and is handed out as the live
 * list. The entries of removedObjects name tables the same way Metadata's objectName does.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.model.JobTemplate;
import org.aldevan.taro.model.Metadata;

/**
 * Gson-mapped answer to the job templates request: the server time of this sync (sent back as
 * lastSync next time), who the user is, the synced objects' descriptions and records, the job
 * templates, and the objects whose tables are to be dropped. The user's last name is left out of
 * the logged (Expose-only) dumps.
 */
public class JobGetResponse {

    /**
     * Kept as the text the server sent, so it can be sent back unchanged.
     */
    @Expose
    @SerializedName("timestamp")
    private String mTimeStamp;

    @SerializedName("userLastName")
    private String mUserLastName;

    @Expose
    @SerializedName("organizationName")
    private String mOrganizationName;

    /**
     * The lists start empty, so they stay empty when the JSON leaves them out.
     */
    @Expose
    @SerializedName("metadata")
    private List<Metadata> mMetadata = new ArrayList<Metadata>();

    @Expose
    @SerializedName("instances")
    private List<ResponseInstance> mInstances = new ArrayList<ResponseInstance>();

    @Expose
    @SerializedName("jobTemplates")
    private List<JobTemplate> mJobTemplates = new ArrayList<JobTemplate>();

    @Expose
    @SerializedName("removedObjects")
    private List<String> mRemovedObjects = new ArrayList<String>();

    public String getTimeStamp() {
        return mTimeStamp;
    }

    public String getUserLastName() {
        return mUserLastName;
    }

    public String getOrganizationName() {
        return mOrganizationName;
    }

    public List<Metadata> getMetadata() {
        return mMetadata;
    }

    public List<ResponseInstance> getInstances() {
        return mInstances;
    }

    public List<JobTemplate> getJobTemplates() {
        return mJobTemplates;
    }

    public List<String> getRemovedObjects() {
        return mRemovedObjects;
    }
}
