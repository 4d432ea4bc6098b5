/*
 * Creates the forms table of forms.db. Querying, inserting and updating are inherited from
 * ODKTableSQLiteHelper, which reaches this table through FormsColumns.CONTENT_URI.
 */
package org.raltalor.collect.android.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

import org.raltalor.collect.android.database.contracts.FormsContract.FormsColumns;

/**
 * Open helper of forms.db, the table of downloaded XForms.
 */
public class FormsSQLiteHelper extends ODKTableSQLiteHelper {

    public static final String DATABASE_NAME = "forms.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Must equal the path segment of FormsColumns.CONTENT_URI ("forms"), because the parent
     * registers the table name as the URI path; otherwise every URI is rejected as unknown.
     */
    private static final String TABLE_NAME = "forms";

    public FormsSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION, TABLE_NAME, FormsColumns.CONTENT_URI);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the version, submission URI and date may be null; DATE is stored as an integer.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + FormsColumns._ID + " integer primary key autoincrement, "
                + FormsColumns.DISPLAY_NAME + " text not null, "
                + FormsColumns.JR_FORM_ID + " text not null, "
                + FormsColumns.JR_VERSION + " text, "
                + FormsColumns.SUBMISSION_URI + " text, "
                + FormsColumns.FORM_FILE_PATH + " text not null, "
                + FormsColumns.FORM_MEDIA_PATH + " text not null, "
                + FormsColumns.JRCACHE_FILE_PATH + " text not null, "
                + FormsColumns.DATE + " integer);");
    }
}
