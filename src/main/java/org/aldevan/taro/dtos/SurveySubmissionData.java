/*
 * Immutable bundle of the three values needed for one instance row. The constructor stores them
 * unchanged, null included.
 */
package org.aldevan.taro.dtos;

import android.net.Uri;

/**
 * What the upload needs of one saved form instance: its id, the path of its instance file and
 * the URI of its row in the instances table, to mark it when the file is gone.
 */
public class SurveySubmissionData {
    /**
     * Boxed Long, so the id may be null.
     */
    private final Long mFormInstanceId;
    private final String mFormInstanceFilePath;
    /**
     * The row in the instances table that is updated for this instance.
     */
    private final Uri mToUpdate;

    public SurveySubmissionData(Long formInstanceId, String formInstanceFilePath, Uri toUpdate) {
        mFormInstanceId = formInstanceId;
        mFormInstanceFilePath = formInstanceFilePath;
        mToUpdate = toUpdate;
    }

    public Long getFormInstanceId() {
        return mFormInstanceId;
    }

    public String getFormInstanceFilePath() {
        return mFormInstanceFilePath;
    }

    public Uri getToUpdate() {
        return mToUpdate;
    }
}
