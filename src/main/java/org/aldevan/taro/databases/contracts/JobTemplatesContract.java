/*
 * Column names and content URI for job_templates.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table job_templates: one row per job template, keyed by the text id.
 */
public final class JobTemplatesContract {
    /**
     * Same authority as the other jobTemplates contracts.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.jobTemplates";

    private JobTemplatesContract() {
    }

    public static final class ContentMetaData {
        /**
         * The path job_templates under the shared authority.
         */
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/job_templates");

        private ContentMetaData() {
        }
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class JobTemplateColumns implements BaseColumns {
        /**
         * The text column id is distinct from the inherited _ID, which is _id;
         * allColumnsFromContractAsArray returns both for this class.
         */
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String INSTRUCTIONS = "instructions";
        public static final String STATUS = "status";

        private JobTemplateColumns() {
        }
    }
}
