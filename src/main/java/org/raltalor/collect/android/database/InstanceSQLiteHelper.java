/*
 * Creates the instances table of instances.db. Querying, inserting and updating are inherited from
 * ODKTableSQLiteHelper, which reaches this table through InstanceColumns.CONTENT_URI.
 */
package org.raltalor.collect.android.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

import org.raltalor.collect.android.database.contracts.InstanceContract.InstanceColumns;

/**
 * Open helper of instances.db, the table of saved form instances.
 */
public class InstanceSQLiteHelper extends ODKTableSQLiteHelper {

    public static final String DATABASE_NAME = "instances.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Must equal the path segment of InstanceColumns.CONTENT_URI ("instances"), because the parent
     * registers the table name as the URI path; otherwise every URI is rejected as unknown.
     */
    private static final String TABLE_NAME = "instances";

    public InstanceSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION, TABLE_NAME, InstanceColumns.CONTENT_URI);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // LAST_STATUS_CHANGE_DATE's column is named "date". Version, submission URI and date may
        // be null; status may not.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + InstanceColumns._ID + " integer primary key autoincrement, "
                + InstanceColumns.DISPLAY_NAME + " text not null, "
                + InstanceColumns.SUBMISSION_URI + " text, "
                + InstanceColumns.INSTANCE_FILE_PATH + " text not null, "
                + InstanceColumns.JR_FORM_ID + " text not null, "
                + InstanceColumns.JR_VERSION + " text, "
                + InstanceColumns.STATUS + " text not null, "
                + InstanceColumns.LAST_STATUS_CHANGE_DATE + " integer);");
    }
}
