/*
 * Immutable pair of ids read back through getters. Both are stored exactly as given, null
 * included.
 */
package org.aldevan.taro.dtos;

/**
 * A submission started on the server for a task activity whose media files are not all uploaded
 * yet.
 */
public class SubmissionItemDto {
    private final String mTaskActivityId;
    private final String mSubmissionId;

    public SubmissionItemDto(String taskActivityId, String submissionId) {
        mTaskActivityId = taskActivityId;
        mSubmissionId = submissionId;
    }

    public String getTaskActivityId() {
        return mTaskActivityId;
    }

    public String getSubmissionId() {
        return mSubmissionId;
    }
}
