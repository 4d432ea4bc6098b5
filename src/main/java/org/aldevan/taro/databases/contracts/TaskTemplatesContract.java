/*
 * Holds the content URI and column names for task template rows, so every provider and query
 * spells them the same way. The URI is the authority plus the task_templates path.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table task_templates: the tasks of each job template.
 */
public final class TaskTemplatesContract {
    /**
     * Content provider authority; CONTENT_URI is built from it, so changing it changes every URI
     * of this table.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    /**
     * Never instantiated; only the constants are used.
     */
    private TaskTemplatesContract() {
    }

    public static final class ContentMetaData {
        /**
         * Parsed once, when the class loads.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/task_templates");

        private ContentMetaData() {
        }
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class TaskTemplateColumns implements BaseColumns {
        /**
         * A separate column from BaseColumns._ID ("_id"), so queries must not confuse the two.
         */
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String INSTRUCTIONS = "instructions";
        public static final String FORM_VERSION = "form_version";
        public static final String FORM_TITLE = "form_title";
        public static final String FORM_ID = "form_id";
        public static final String POSITION = "position";
        public static final String OID = "oid";
        public static final String JOB_ID = "job_id";

        private TaskTemplateColumns() {
        }
    }
}
