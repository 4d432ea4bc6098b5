/*
 * Column names for the submission table; no content URI is declared for it.
 */
package org.aldevan.taro.databases.contracts;

import android.provider.BaseColumns;

/**
 * Table submission of submission.db: submission ids of uploads not yet finished.
 */
public final class SubmissionContract {
    private SubmissionContract() {
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class SubmissionColumns implements BaseColumns {
        /**
         * Pairs a task activity with the submission id of its unfinished upload.
         */
        public static final String TASK_ACTIVITY_ID = "task_activity_id";
        public static final String SUBMISSION_ID = "submission_id";

        private SubmissionColumns() {
        }
    }
}
