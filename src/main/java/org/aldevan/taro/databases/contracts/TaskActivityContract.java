/*
 * Column names and content URI for task_activity; the date and geolocation names match
 * JobActivityContract's.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table task_activity: one row per task done within a job activity.
 */
public final class TaskActivityContract {
    /**
     * Same authority as the other jobTemplates contracts.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    private TaskActivityContract() {
    }

    public static final class ContentMetaData {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/task_activity");

        private ContentMetaData() {
        }
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class TaskActivityColumns implements BaseColumns {
        /**
         * Names the job activity within which the task was done.
         */
        public static final String JOB_ACTIVITY_ID = "job_activity_id";
        /**
         * Lower-case task_template_id, unlike MediaResourcesColumns.TASK_TEMPLATE_ID, which is
         * task_template_ID.
         */
        public static final String TASK_TEMPLATE_ID = "task_template_id";
        public static final String TASK_TEMPLATE_TYPE = "task_template_type";
        /**
         * START_DATE, END_DATE and the two geolocation names are the same strings as in
         * JobActivityColumns, so a join over both tables must qualify them by table.
         */
        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";
        public static final String SUBMISSION = "submission";
        public static final String FORM_VERSION = "form_version";
        public static final String FORM_TITLE = "form_title";
        public static final String START_GEOLOCATION = "start_geolocation";
        public static final String STOP_GEOLOCATION = "stop_geolocation";
        public static final String FORM_INSTANCE_ID = "form_instance_id";

        private TaskActivityColumns() {
        }
    }
}
