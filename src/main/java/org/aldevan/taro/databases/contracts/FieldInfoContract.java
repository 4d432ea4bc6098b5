/*
 * Holds the names that code reading or writing field_info must agree on: the content URI and the
 * column names.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table field_info: label and type of each field of each Salesforce object.
 */
public final class FieldInfoContract {
    /**
     * Same string as in the other jobTemplates contracts, so these tables are addressed under one
     * authority.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    private FieldInfoContract() {
    }

    public static final class ContentMetaData {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/field_info");

        private ContentMetaData() {
        }
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns. FIELD_TYPE holds a field_type._id.
     */
    public static final class FieldInfoColumns implements BaseColumns {
        public static final String OBJECT_NAME = "object_name";
        /**
         * Together with OBJECT_NAME, it names which field a row describes.
         */
        public static final String FIELD_NAME = "field_name";
        public static final String LABEL = "label";
        public static final String FIELD_TYPE = "field_type";

        private FieldInfoColumns() {
        }
    }
}
