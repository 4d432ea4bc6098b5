/*
 * Names the instances table's URI and columns; InstanceSQLiteHelper builds its schema and URI
 * matcher from these constants. The values are the stored column names, so changing one breaks
 * existing databases, which version 1 never migrates.
 */
package org.raltalor.collect.android.database.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table instances of instances.db: one row per saved form instance (a filled-in form).
 */
public final class InstanceContract {
    /**
     * The authority shared by CONTENT_URI and the helper's URI matcher.
     */
    public static final String AUTHORITY = "org.raltalor.collect.android.provider.odk.instances";

    private InstanceContract() {
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class InstanceColumns implements BaseColumns {
        /**
         * Its path segment "instances" must match the table name that InstanceSQLiteHelper
         * registers.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances");

        /**
         * Where the two tables hold the same kind of data, the strings match FormsColumns, e.g.
         * jrFormId and jrVersion.
         */
        public static final String DISPLAY_NAME = "displayName";
        public static final String SUBMISSION_URI = "submissionUri";
        public static final String INSTANCE_FILE_PATH = "instanceFilePath";
        public static final String JR_FORM_ID = "jrFormId";
        public static final String JR_VERSION = "jrVersion";
        /**
         * E.g. "complete", or "submissionFailed" once an upload found the file gone.
         */
        public static final String STATUS = "status";
        /**
         * When the status last changed, in milliseconds since the epoch.
         */
        public static final String LAST_STATUS_CHANGE_DATE = "date";

        private InstanceColumns() {
        }
    }
}
