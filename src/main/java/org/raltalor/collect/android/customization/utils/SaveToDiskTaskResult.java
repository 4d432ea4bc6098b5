/*
 * Immutable value handed back by a save of the form instance; its three fields are set once in the
 * constructor and are only read afterwards.
 */
package org.raltalor.collect.android.customization.utils;

/**
 * What a save of the form instance ended with: the status code (500 saved, 504 saved before
 * leaving, 501 not saved, or JavaRosa's ANSWER_REQUIRED_BUT_EMPTY / ANSWER_CONSTRAINT_VIOLATED when
 * an answer stopped the save), whether the backup copy was written, and the instance's row id in
 * the instances table (null when nothing was saved).
 */
public class SaveToDiskTaskResult {

    private final int mStatusCode;
    private final boolean mBackupSuccessful;
    /**
     * A boxed Long, so null can stand for "no row saved" apart from any real id.
     */
    private final Long mInstanceRowId;

    public SaveToDiskTaskResult(int statusCode, boolean backupSuccessful, Long instanceRowId) {
        mStatusCode = statusCode;
        mBackupSuccessful = backupSuccessful;
        mInstanceRowId = instanceRowId;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isBackupSuccessful() {
        return mBackupSuccessful;
    }

    public Long getInstanceRowId() {
        return mInstanceRowId;
    }
}
