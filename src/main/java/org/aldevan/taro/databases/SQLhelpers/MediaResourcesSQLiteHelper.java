/*
 * Offers content-provider-style access to the media_resources table in a SQLCipher database whose
 * file lives under the Taro database path. A static UriMatcher maps the table URI and the table/#
 * URI to two codes. query and insert accept only the table URI. delete and update also accept the
 * id form, where the path id is prefixed to the caller's where clause. Each operation opens the
 * writable database itself. An upgrade from version 1 adds the content_type column, any other
 * older version drops and recreates the table, and a downgrade rebuilds it through
 * downgradeWithTransaction.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.MediaResourcesContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

/**
 * Media Resources SQLite Helper.
 */
public class MediaResourcesSQLiteHelper extends TaroSQLiteOpenHelper {

    private static final String TAG = MediaResourcesSQLiteHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "media_resources.db";

    private static final String MEDIA_RESOURCES_TABLE_NAME = "media_resources";
    private static final String AND_STRING = " AND ";
    private static final String DROP_TABLE_IF_EXISTS = " DROP TABLE IF EXISTS ";
    private static final String UNKNOWN_URI = "Unknown URI ";

    /**
     * An identity map of the seven columns the query builder exposes, including content_type, the
     * column added at version 2.
     */
    private static HashMap<String, String> sMediaResourcesProjectionMap;

    private static final int MEDIA_RESOURCES = 1;
    /**
     * Match code for a URI that ends in a numeric row id after the table segment.
     */
    private static final int MEDIA_RESOURCES_ID = 2;
    private static final int DATABASE_VERSION = 2;
    private static UriMatcher sUriMatcher;


    static {
        // With NO_MATCH as the root code, any URI that is not registered yields NO_MATCH and
        // reaches the default branches, which throw.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("org.aldevan.taro.databases.mediaResources", MEDIA_RESOURCES_TABLE_NAME, MEDIA_RESOURCES);
        // The # wildcard matches only a numeric segment, so a URI such as media_resources/abc
        // matches neither pattern.
        sUriMatcher.addURI("org.aldevan.taro.databases.mediaResources", MEDIA_RESOURCES_TABLE_NAME + "/#", MEDIA_RESOURCES_ID);
        sMediaResourcesProjectionMap = new HashMap<String, String>();
        sMediaResourcesProjectionMap.put("_id", "_id");
        sMediaResourcesProjectionMap.put("resourceID", "resourceID");
        sMediaResourcesProjectionMap.put("resourceVersion", "resourceVersion");
        sMediaResourcesProjectionMap.put("resourceTitle", "resourceTitle");
        sMediaResourcesProjectionMap.put("resourcePath", "resourcePath");
        sMediaResourcesProjectionMap.put("task_template_ID", "task_template_ID");
        sMediaResourcesProjectionMap.put("content_type", "content_type");
    }

    /**
     * Constructs a MediaResourcesSQLiteHelper object.
     *
     * @param context The application's Context object
     */
    public MediaResourcesSQLiteHelper(Context context) {
        // The wrapper redirects getDatabasePath, so the open helper creates and opens the file at
        // the path DatabaseUtils gives rather than at the context's default database directory.
        super(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(DatabaseUtils.getTaroDatabasePath(context, name));
            }
        }, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables should happen.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        DatabaseUpgrade.createMediaResourcesTable(db);
    }

    /**
     * Called when the database is upgraded.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Upgrading media_resources database from version " + oldVersion + " to " + newVersion);
            boolean success = true;
            // Upgrade steps and the version change share this transaction, so a failed step leaves
            // the old schema in place.
            db.beginTransaction();
            // Version 1 goes through upgradeToVersion2. Any other older version drops the table
            // and creates it anew.
            switch (oldVersion) {
                case 1:
                    success = upgradeToVersion2(db);
                    break;
                default:
                    Taro.getInstance().getTaroLogger().logAction(TAG, "Unknown version " + oldVersion + ". Creating new media_resources database.");
                    // This branch discards every existing media resource row, because the table is
                    // recreated empty.
                    db.execSQL(DROP_TABLE_IF_EXISTS + MEDIA_RESOURCES_TABLE_NAME);
                    onCreate(db);
                    break;
            }
            // upgradeToVersion2 returns false instead of throwing. In that case the transaction
            // ends without being marked successful, the column change rolls back, and onUpgrade
            // returns normally after logging.
            if (success) {
                db.setTransactionSuccessful();
                Taro.getInstance().getTaroLogger().logAction(TAG, "Upgrading media_resources database completed with success.");
            } else {
                Taro.getInstance().getTaroLogger().logAction(TAG, "Upgrading media_resources database from version " + oldVersion + " to " + newVersion + " failed.");
            }
            db.endTransaction();
        } else if (newVersion < oldVersion) {
            onDowngrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
        try {
            // The table is rebuilt with the column list read from MediaResourcesContract.
            // Reflection or SQLite failures are logged and rethrown as TaroException.
            downgradeWithTransaction(db, newVersion, new TableCreator() {
                @Override
                public void create(SQLiteDatabase db) {
                    DatabaseUpgrade.createMediaResourcesTable(db);
                }
            }, MEDIA_RESOURCES_TABLE_NAME,
                    TaroWorksModelContractUtils.allColumnsFromContractAsArray(MediaResourcesContract.MediaResourcesColumns.class));
        } catch (IllegalAccessException e) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } catch (SQLiteException e) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        }
        Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade finished.");
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Only the whole-table URI is accepted here. An id URI throws, so single rows have to be
        // read with a selection on _id.
        switch (sUriMatcher.match(uri)) {
            case MEDIA_RESOURCES:
                qb.setProjectionMap(sMediaResourcesProjectionMap);
                qb.setTables(MEDIA_RESOURCES_TABLE_NAME);
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }
        SQLiteDatabase db = getWritableDatabase();
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Rows can only be inserted through the table URI. The id comes from SQLite, not from the URI.
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (sUriMatcher.match(uri) != MEDIA_RESOURCES) {
            throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // A null initialValues becomes an empty ContentValues, so the insert call never gets
            // null.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = getWritableDatabase();

        long rowId = db.insert(MEDIA_RESOURCES_TABLE_NAME, null, values);
        // If the insert succeeded, the row ID exists.
        if (rowId > 0) {
            // Builds the returned URI from the contract's content URI and the new id, for example
            // row 7 gives CONTENT_URI/7.
            return ContentUris.withAppendedId(MediaResourcesContract.ContentMetaData.CONTENT_URI, rowId);
        }
        // db.insert reports failure as -1, so any id that is not positive ends here.
        throw new SQLException("Failed to insert row into " + uri);
    }

    public void bulkInsert(Uri uri, ContentValues[] values) {
        // Each element is a separate insert with no shared transaction. If element k fails, the
        // rows before it stay inserted and the SQLException reaches the caller.
        for (ContentValues value : values) {
            insert(uri, value);
        }
    }

    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case MEDIA_RESOURCES:
                count = db.delete(MEDIA_RESOURCES_TABLE_NAME, where, whereArgs);
                break;
            case MEDIA_RESOURCES_ID:
                // For media_resources/5 the path segments are [media_resources, 5], so index 1 is
                // the row id.
                String resourceId = uri.getPathSegments().get(1);
                count = db.delete(MEDIA_RESOURCES_TABLE_NAME, getWhereClause(where, resourceId), whereArgs);
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }
        return count;
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case MEDIA_RESOURCES:
                count = db.update(MEDIA_RESOURCES_TABLE_NAME, values, where, whereArgs);
                break;
            case MEDIA_RESOURCES_ID:
                String resourceId = uri.getPathSegments().get(1);
                count = db.update(MEDIA_RESOURCES_TABLE_NAME, values, getWhereClause(where, resourceId), whereArgs);
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }
        return count;
    }

    private String getWhereClause(String where, String resourceId) {
        // For id 5 and where "resourceID = ?" the result is "_id=5 AND (resourceID = ?)". An empty
        // or null where gives just "_id=5". The parentheses keep an OR in the caller's clause from
        // loosening the id filter.
        return "_id" + "=" + resourceId
                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

    }

    private boolean upgradeToVersion2(SQLiteDatabase db) {
        Log.w(TAG, "Upgrading media_resources database to version 2.");
        // Returns true only after addColumn succeeds. A SQLiteException is logged and turned into
        // false, so onUpgrade decides whether to commit.
        boolean success = false;
        try {
            DatabaseUpgrade.addColumn(db, MEDIA_RESOURCES_TABLE_NAME, "content_type");
            success = true;
            db.setVersion(2);
        } catch (SQLiteException ex) {
            Log.e(TAG, "Error executing SQL: ", ex);
        }
        return success;
    }
}
