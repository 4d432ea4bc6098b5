/*
 * Column names and content URI for mapping.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table mapping: which form question takes which field of a drill-down record.
 */
public final class MappingContract {
    /**
     * Same authority as the other jobTemplates contracts.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    private MappingContract() {
    }

    public static final class ContentMetaData {
        /**
         * The path mapping under the shared authority.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/mapping");

        private ContentMetaData() {
        }
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class MappingColumns implements BaseColumns {
        /**
         * OBJECT_ID and FIELD give the drill-down record, and the field of it, that a mapping
         * takes from.
         */
        public static final String OBJECT_ID = "object_id";
        public static final String FIELD = "field";
        public static final String QUESTION = "question";
        public static final String TASK_ID = "task_id";

        private MappingColumns() {
        }
    }
}
