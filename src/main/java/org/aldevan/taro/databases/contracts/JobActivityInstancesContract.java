/*
 * Column names and content URI for job_activity_instances; two of its names are shared with other
 * contracts.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table job_activity_instances: the drill-down records chosen for a job.
 */
public final class JobActivityInstancesContract {
    /**
     * Same authority as the other jobTemplates contracts.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    private JobActivityInstancesContract() {
    }

    public static final class ContentMetaData {
        /**
         * The path job_activity_instances under the shared authority.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/job_activity_instances");

        private ContentMetaData() {
        }
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class JobActivityInstancesColumns implements BaseColumns {
        /**
         * Same string as JobActivityColumns.JOB_ID.
         */
        public static final String JOB_ID = "job_id";
        public static final String HIERARCHY_ID = "hierarchy_id";
        public static final String INSTANCE_ID = "instance_id";
        /**
         * Same string as FieldInfoColumns.OBJECT_NAME.
         */
        public static final String OBJECT_NAME = "object_name";

        private JobActivityInstancesColumns() {
        }
    }
}
