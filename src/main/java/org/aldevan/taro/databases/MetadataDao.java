/*
 * Two jobs on the per-object tables go through MetadataSQLiteHelper: updateDatabaseDefinition
 * reshapes the tables and then writes records inside one transaction, and deleteObjectsTables
 * drops whole tables. Each public method closes the helper in a finally block, whether the work
 * succeeded or failed.
 */
package org.aldevan.taro.databases;

import android.content.Context;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.databases.SQLhelpers.MetadataSQLiteHelper;
import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.model.responses.ResponseInstance;

/**
 * Keeps metadata.db in line with a sync: one table per Salesforce object described by the
 * metadata, holding that object's records.
 */
public class MetadataDao {

    /**
     * Built once from the metadata list and reused by both methods.
     */
    private final MetadataSQLiteHelper mMetadataSQLiteHelper;

    /**
     * @param context  context the database is opened from
     * @param metadata descriptions of the objects whose tables are kept
     */
    public MetadataDao(Context context, List<Metadata> metadata) {
        mMetadataSQLiteHelper = new MetadataSQLiteHelper(context, metadata);
    }

    /**
     * Brings each object's table to its metadata (creating missing tables, adding new columns and
     * removing dropped ones), then stores the given records: a record whose Id is stored already
     * is updated, any other is inserted, and the ids each instance lists as deleted are removed.
     * All of it is one transaction.
     */
    public void updateDatabaseDefinition(List<ResponseInstance> instances) {
        SQLiteDatabase db = mMetadataSQLiteHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            // The schema goes first, so columns for new fields exist before records carrying those
            // fields are written.
            mMetadataSQLiteHelper.updateMetadata(db);
            mMetadataSQLiteHelper.updateInstancesRecords(instances, db);
            // Reached only if both steps returned; if either throws, endTransaction rolls back the
            // table changes and the record changes together.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            mMetadataSQLiteHelper.close();
        }
    }

    /**
     * Drops the tables of the named objects; names with no table are skipped.
     */
    public void deleteObjectsTables(List<String> objectNames) {
        try {
            mMetadataSQLiteHelper.dropObjectsTables(objectNames);
        } finally {
            mMetadataSQLiteHelper.close();
        }
    }
}
