/*
 * Holds the upload answer as Gson reads it: a list of per-job-activity results, each pairing an
 * activity id with its errors.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.aldevan.taro.model.errors.Error;

/**
 * Gson-mapped answer to the jobs upload. "jobs" lists only the job activities the server could not
 * take, each with its errors; every other job activity sent was taken.
 */
public class JobPostResponse {

    /**
     * Has no initializer, so it is null, not empty, when the JSON has no "jobs"; an empty list
     * means every job activity was taken.
     */
    @SerializedName("jobs")
    private List<JobActivityUploadResult> mJobs;

    public List<JobActivityUploadResult> getJobs() {
        return mJobs;
    }

    /**
     * One job activity the server did not take, e.g.
     * {"jobActivityId": "12", "errors": [{"errorCode": "30000", "message": "..."}]}.
     */
    public static class JobActivityUploadResult {

        @SerializedName("jobActivityId")
        private String mJobActivityId;

        /**
         * Likewise null when the JSON leaves it out.
         */
        @SerializedName("errors")
        private List<Error> mErrors;

        public String getJobActivityId() {
            return mJobActivityId;
        }

        public List<Error> getErrors() {
            return mErrors;
        }
    }
}
