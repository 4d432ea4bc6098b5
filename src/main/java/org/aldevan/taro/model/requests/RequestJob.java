/*
 * Built with its values and only written out by Gson. It has no getters, and the tasks list takes
 * any element type.
 */
package org.aldevan.taro.model.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One stored job template as sent in the job templates request, so the server can tell what the
 * device already has.
 */
public class RequestJob {

    @Expose
    @SerializedName("id")
    private final String mId;

    @Expose
    @SerializedName("status")
    private final String mStatus;

    @Expose
    @SerializedName("tasks")
    private final List<?> mTasks;

    public RequestJob(String id, String status, List<?> tasks) {
        mId = id;
        mStatus = status;
        // Stored as given, so the list is written out as it stands when it is serialized.
        mTasks = tasks;
    }
}
