/*
 * Holds the constants for stored hierarchy levels: the authority and content URI used to address
 * their rows, the column names, and a comma separator constant.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract which defines all necessary info about stored hierarchy level.
 */
public final class HierarchyLevelContract{
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    public static final String FIELDS_SEPARATOR = ",";

    /**
     * Private so the contract cannot be instantiated; it is only a holder for constants.
     */
    private HierarchyLevelContract(){}

    public static final class ContentMetaData{
        /**
         * Built from AUTHORITY plus the "hierarchy_level" path, so changing AUTHORITY changes this
         * URI as well.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/hierarchy_level");
    }

    /**
     * Implementing BaseColumns adds the standard _ID and _COUNT names alongside the columns below.
     */
    public static final class Columns implements BaseColumns{
        public static final String JOB_ID = "job_id";
        public static final String OBJECT_ID = "object_id";
        public static final String HIERARCHY_INFO_ID = "hierarchy_info_id";
        /**
         * The stored column name is "field", not "parent_field".
         */
        public static final String PARENT_FIELD = "field";
        /**
         * The stored column name is "parent", not "parent_id".
         */
        public static final String PARENT_ID = "parent";
        public static final String OBJECT_NAME = "object_name";
        public static final String LABEL = "label";
        public static final String DETAIL_FIELDS = "detail_fields";
        public static final String LIST_FIELDS = "list_fields";
        public static final String RECORD_FILTERS = "record_filters";
        public static final String ALLOW_MULTIPLE_RECORDS = "allow_multiple_records";
    }

}
