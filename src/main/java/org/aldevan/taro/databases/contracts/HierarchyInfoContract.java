/*
 * Gives only the content URI of hierarchy_info; its column names are not declared here.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;

/**
 * Table hierarchy_info: one row per drill-down of a job, with its name and position.
 */
public final class HierarchyInfoContract {
    /**
     * Same authority as the other jobTemplates contracts.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    private HierarchyInfoContract() {
    }

    public static final class ContentMetaData {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/hierarchy_info");

        private ContentMetaData() {
        }
    }
}
