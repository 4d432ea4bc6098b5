/*
 * Column names and content URI for media_resources, under an authority of its own rather than the
 * jobTemplates one.
 */
package org.aldevan.taro.databases.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table media_resources of media_resources.db: the files of the resource tasks.
 */
public final class MediaResourcesContract {
    /**
     * Differs from the authority of the other contracts, matching the separate media_resources.db.
     */
    public static final String AUTHORITY = "org.aldevan.taro.databases.mediaResources";

    private MediaResourcesContract() {
    }

    public static final class ContentMetaData {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + AUTHORITY + "/media_resources");

        private ContentMetaData() {
        }
    }

    /**
     * Inherits _ID and _COUNT from BaseColumns.
     */
    public static final class MediaResourcesColumns implements BaseColumns {
        /**
         * Column names here mix camelCase and underscores, so use the constants rather than
         * retyping the names.
         */
        public static final String RESOURCE_ID = "resourceID";
        public static final String RESOURCE_VERSION = "resourceVersion";
        public static final String RESOURCE_TITLE = "resourceTitle";
        public static final String RESOURCE_PATH = "resourcePath";
        /**
         * Spelled task_template_ID, with capitals, unlike TaskActivityColumns.TASK_TEMPLATE_ID;
         * code comparing names as Java strings must use this exact spelling.
         */
        public static final String TASK_TEMPLATE_ID = "task_template_ID";
        public static final String CONTENT_TYPE = "content_type";

        private MediaResourcesColumns() {
        }
    }
}
