/*
 * Column names and content URI for job_activity. The date and geolocation columns share their
 * strings with TaskActivityContract's columns of the same names.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table job_activity: one row per job started on the device.
 */
public final class JobActivityContract {
    /**
     * Same authority as the other jobTemplates contracts.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    private JobActivityContract() {
    }

    public static final class ContentMetaData {
        /**
         * The path job_activity under the shared authority.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/job_activity");

        private ContentMetaData() {
        }
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class JobActivityColumns implements BaseColumns {
        /**
         * Same string, job_id, as JobActivityInstancesColumns.JOB_ID.
         */
        public static final String JOB_ID = "job_id";
        public static final String ASSIGNED_ID = "assigned_id";
        public static final String CONTACT_ID = "contact_id";
        public static final String CREATION_DATE = "creation_date";
        public static final String CREATION_SOURCE = "creation_source";
        public static final String CREATION_NOTES = "creation_notes";
        /**
         * START_DATE, END_DATE, START_GEOLOCATION and STOP_GEOLOCATION use the same strings as in
         * TaskActivityColumns, so a join selecting from both tables must qualify them by table.
         */
        public static final String START_DATE = "start_date";
        public static final String END_DATE = "end_date";
        public static final String STATUS = "status";
        public static final String START_GEOLOCATION = "start_geolocation";
        public static final String STOP_GEOLOCATION = "stop_geolocation";
        public static final String VISIBLE_NAME = "visible_name";
        /**
         * allColumnsFromContractAsArray returns this along with _ID, as it does every public
         * static String here.
         */
        public static final String SYNC_TIME = "sync_time";

        private JobActivityColumns() {
        }
    }
}
