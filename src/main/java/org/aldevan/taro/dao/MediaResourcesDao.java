/*
 * Keeps the media_resources rows that tie a downloadable resource to a task template, and checks
 * whether the resource's file is on the device. Metadata is saved first, keyed on resource id and
 * task template id. The content type is written later, once a download reports it, and it applies
 * to every task that shares that resource.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;

import java.io.File;
import java.util.List;

import org.aldevan.taro.databases.SQLhelpers.MediaResourcesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.MediaResourcesContract;
import org.aldevan.taro.model.ResourceModel;

/**
 * This class contains methods to save on and read data from the media_resources table
 */
public class MediaResourcesDao {

    /**
     * Got once from the shared TaroDBOpenHelper instance when the DAO is built.
     */
    private final MediaResourcesSQLiteHelper mMediaResourcesSQLiteHelper;

    public MediaResourcesDao() {
        this.mMediaResourcesSQLiteHelper = TaroDBOpenHelper.getInstance().getMediaResourcesSQLiteHelper();
    }

    /**
     * Saves the resources of the resource tasks. A resource already stored for the same task is
     * updated in place, so the content type saved with its download is kept.
     *
     * @param resources the list of {@link ResourceModel} to save
     */
    public void saveResourcesMetadata(List<ResourceModel> resources) {
        for (ResourceModel resource : resources) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("resourceID", resource.getResourceId());
            contentValues.put("resourceVersion", resource.getResourceVersion());
            contentValues.put("resourceTitle", resource.getResourceTitle());
            contentValues.put("resourcePath", resource.getResourcePath());
            contentValues.put("task_template_ID", resource.getTaskTemplateId());

            // The update runs first and is keyed on the resource id and task id together.
            // content_type is not among these values, so a row that already has one keeps it.
            int count = mMediaResourcesSQLiteHelper.update(
                    MediaResourcesContract.ContentMetaData.CONTENT_URI,
                    contentValues,
                    "resourceID = ? AND task_template_ID = ?",
                    new String[]{resource.getResourceId(), resource.getTaskTemplateId()});

            // A count of zero is taken to mean no row exists yet for that pair, so one is
            // inserted. For example, resource R listed on tasks T1 and T2 ends up as two rows.
            if (count == 0) {
                mMediaResourcesSQLiteHelper.insert(
                        MediaResourcesContract.ContentMetaData.CONTENT_URI,
                        contentValues);
            }
        }
    }

    /**
     * True when the resource's file is not on the device yet.
     */
    public boolean mediaFileDoesNotExist(ResourceModel resource) {
        return !new File(resource.getResourcePath()).exists();
    }

    /**
     * Stores the content type the download gave for every row of this resource.
     */
    public void saveContentTypeForResource(String resourceId, String contentType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("content_type", contentType);

        // Rows are matched on resourceID alone, so every row of the same resource gets the type,
        // whatever task it belongs to.
        mMediaResourcesSQLiteHelper.update(
                MediaResourcesContract.ContentMetaData.CONTENT_URI,
                contentValues,
                "resourceID = ?",
                new String[]{resourceId});
    }
}
