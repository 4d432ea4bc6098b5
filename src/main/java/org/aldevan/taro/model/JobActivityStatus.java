/*
 * Pairs each status with its stored text, which getValue returns, for example "In Progress" for
 * IN_PROGRESS rather than the constant's name.
 */
package org.aldevan.taro.model;

/**
 * Status of a job activity. The value is what is stored in job_activity.status and sent to the
 * server.
 */
public enum JobActivityStatus {
    NOT_STARTED("Not Started"),
    IN_PROGRESS("In Progress"),
    CLOSED("Closed");

    private final String mValue;

    JobActivityStatus(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
