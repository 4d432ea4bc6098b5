/*
 * Gives only the content URI of the field_type table; no column names are declared for it here.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;

/**
 * Table field_type: one row per FieldType constant, numbered in declaration order.
 */
public final class FieldTypeContract {
    /**
     * Shares its authority string with the other jobTemplates contracts.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    private FieldTypeContract() {
    }

    public static final class ContentMetaData {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/field_type");

        private ContentMetaData() {
        }
    }
}
