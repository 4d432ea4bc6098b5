/*
 * Base for the single-table helpers: each subclass passes its file name, version, table and
 * content URI, and supplies onCreate. The constructor registers two URI patterns with a
 * UriMatcher. query, insert and update all go through match, which throws IllegalArgumentException
 * for any other URI, then act on the writable database.
 */
package org.raltalor.collect.android.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

/**
 * Open helper of a form-entry database holding a single table, reached by URI: the table's
 * content URI means all rows, the content URI with a row id appended means that row. The file
 * lives in the app's own database folder.
 */
public abstract class ODKTableSQLiteHelper extends TaroSQLiteOpenHelper {

    private static final int ALL_ROWS = 1;
    private static final int ONE_ROW = 2;
    private static final String UNKNOWN_URI = "Unknown URI ";

    private final String mTableName;
    private final Uri mContentUri;
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    ODKTableSQLiteHelper(Context context, String databaseName, int version, String tableName, Uri contentUri) {
        super(context, databaseName, null, version);
        mTableName = tableName;
        mContentUri = contentUri;
        mUriMatcher.addURI(contentUri.getAuthority(), tableName, ALL_ROWS);
        mUriMatcher.addURI(contentUri.getAuthority(), tableName + "/#", ONE_ROW);
    }

    /**
     * Version 1 is the first schema, so there is no step to run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Left empty like onUpgrade, so a version change runs no schema step in either direction.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(mTableName);
        if (match(uri) == ONE_ROW) {
            // The row id comes from the URI's last segment, and SQLiteQueryBuilder ANDs it with
            // the caller's selection: .../forms/7 with selection status=? reads only row 7, and
            // only if it matches.
            qb.appendWhere(BaseColumns._ID + "=" + ContentUris.parseId(uri));
        }
        // Reads also go through the writable database.
        return qb.query(getWritableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * @return the content URI of the new row
     * @throws SQLException if the row can't be inserted
     */
    public Uri insert(Uri uri, ContentValues values) {
        // Insert takes only the table URI; a row URI is refused with IllegalArgumentException.
        if (match(uri) != ALL_ROWS) {
            throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }
        long rowId = getWritableDatabase().insert(mTableName, null, values);
        // insert returns -1 on failure, and autoincrement ids start at 1, so any positive id is a
        // real row.
        if (rowId > 0) {
            return ContentUris.withAppendedId(mContentUri, rowId);
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * @return the number of rows changed
     */
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // For a row URI the id is put before the caller's where: .../7 with "status=?" gives
        // "_id=7 AND (status=?)", and an empty where gives "_id=7". For the table URI the where
        // passes unchanged, and a null where updates every row.
        if (match(uri) == ONE_ROW) {
            where = BaseColumns._ID + "=" + ContentUris.parseId(uri)
                    + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
        }
        return getWritableDatabase().update(mTableName, values, where, whereArgs);
    }

    private int match(Uri uri) {
        int match = mUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }
        return match;
    }
}
