/*
 * Names the forms table's URI and columns; FormsSQLiteHelper builds its schema and URI matcher
 * from these constants. The values are the stored column names, so changing one breaks existing
 * databases, which version 1 never migrates.
 */
package org.raltalor.collect.android.database.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table forms of forms.db: one row per downloaded XForm.
 */
public final class FormsContract {
    /**
     * The authority shared by CONTENT_URI and the helper's URI matcher.
     */
    public static final String AUTHORITY = "org.raltalor.collect.android.provider.odk.forms";

    private FormsContract() {
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class FormsColumns implements BaseColumns {
        /**
         * Its path segment "forms" must match the table name that FormsSQLiteHelper registers.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/forms");

        public static final String DISPLAY_NAME = "displayName";
        public static final String JR_FORM_ID = "jrFormId";
        public static final String JR_VERSION = "jrVersion";
        public static final String SUBMISSION_URI = "submissionUri";
        public static final String FORM_FILE_PATH = "formFilePath";
        public static final String FORM_MEDIA_PATH = "formMediaPath";
        public static final String JRCACHE_FILE_PATH = "jrcacheFilePath";
        /**
         * When the row was written, in milliseconds since the epoch.
         */
        public static final String DATE = "date";

        private FormsColumns() {
        }
    }
}
