/*
 * Gives the content URI of the hierarchy view, under the same authority as the jobTemplates
 * tables.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;

/**
 * View hierarchy: each hierarchy_level row joined with its hierarchy_info row. Read only.
 */
public final class HierarchyViewContract {
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    private HierarchyViewContract() {
    }

    public static final class ContentMetaData {
        /**
         * Named differently from the CONTENT_URI fields of the other contracts.
         */
        public static final Uri HIERARCHY_VIEW_CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/hierarchy");

        private ContentMetaData() {
        }
    }
}
