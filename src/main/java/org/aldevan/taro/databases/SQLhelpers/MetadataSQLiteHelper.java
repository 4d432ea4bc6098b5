/*
 * Keeps a database of tables generated from Metadata descriptions through QueryBuilder. The list
 * handed to the constructor is held in a static field, and onCreate, onUpgrade, updateMetadata and
 * addNewTables all read it. updateInstancesRecords first creates any missing tables, then writes
 * each response record as an update when its Id already exists or as an insert otherwise, and
 * finally removes that instance's deleted ids. The other methods query tables, check whether a
 * table exists, drop listed object tables, and clear every user table.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.QueryBuilder;
import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.model.responses.ResponseInstance;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.aldevan.taro.utilities.SQLHelperUtils;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

/**
 * This is a SQLite Helper class to manage needed/generated database for the
 * Metadata files.
 * 
 */
public class MetadataSQLiteHelper extends TaroSQLiteOpenHelper {

    private static final String TAG = MetadataSQLiteHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "metadata.db";
    public static final int DATABASE_VERSION = 1;

    /**
     * The field is static, so the list from the most recently built helper is the one every
     * instance uses.
     */
    private static List<Metadata> mData;

    public MetadataSQLiteHelper(Context context, List<Metadata> data) {
        super(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(DatabaseUtils.getTaroDatabasePath(context, name));
            }
        }, DATABASE_NAME, null, DATABASE_VERSION);
        mData = data;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Metadata md : mData) {
            new QueryBuilder(md).createTable(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Any upgrade from version 1 or later rebuilds each object's columns by dropping and
    	// re-adding them through QueryBuilder.
    	if (oldVersion >= 1) {
    		for (Metadata md : mData) {
                QueryBuilder qb = new QueryBuilder(md);
                qb.dropColumn(db);
                qb.addColumn(db);
            }
    	} 
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void updateMetadata(SQLiteDatabase db) {
        for (Metadata md : mData) {
            QueryBuilder qb = new QueryBuilder(md);
            qb.dropColumn(db);
            // createOrAddColumns also covers objects whose table does not exist yet, unlike
            // onUpgrade's addColumn.
            qb.createOrAddColumns(db);
        }
    }

    public void updateInstancesRecords(List<ResponseInstance> instances, SQLiteDatabase db) {
        QueryBuilder qb = new QueryBuilder();
        // update the structure in case if any table does not exists
        addNewTables(db);
        // enter the content
        String sqlQuery;
        for (ResponseInstance instance : instances) {
            for (HashMap<String, String> record : instance.getRecords()) {
                // keySet and values come from the same unchanged HashMap, so they iterate in
                // matching order and columns.get(i) pairs with values.get(i).
                List<String> columns = new ArrayList<String>(record.keySet());
                List<String> values = new ArrayList<String>(record.values());
                // A record without an "Id" key passes null, which String.valueOf turns into the
                // text "null" for the lookup. The escaped table name is used only for this check,
                // while QueryBuilder gets the raw object name.
                if (doesRecordAlreadyExist(db, SQLHelperUtils.escapeSQLIdentifier(instance.getObjectName()), record.get("Id"))) {
                    sqlQuery = qb.updateRow(instance.getObjectName(), columns, values);
                }
                else {
                    sqlQuery = qb.insertRow(instance.getObjectName(), columns, values);
                }
                // An empty query means QueryBuilder produced nothing for this record, so nothing
                // runs.
                if (!sqlQuery.isEmpty()) {
                    db.execSQL(sqlQuery);
                }
            }
            // remove deleted items if any
            deleteInstancesRecords(db, SQLHelperUtils.escapeSQLIdentifier(instance.getObjectName()), instance.getDelete());
        }
    }

    public boolean doesRecordAlreadyExist(SQLiteDatabase db, String tableName, String recordId) {
        boolean result = false;
        Cursor c = db.rawQuery("SELECT * FROM " + tableName + " WHERE Id = ?",
                new String[] {String.valueOf(recordId)});
        try {
            // One matching row is enough, so any count above zero means the record exists.
            result = c.getCount() > 0;
        } finally {
            c.close();
        }
        return result;
    }

    public void deleteInstancesRecords(SQLiteDatabase db, String tableName, List<String> ids) {
        for (String id : ids) {
            // Each id runs as its own DELETE with a bound parameter. An id with no matching row
            // deletes nothing.
            db.execSQL("DELETE FROM " + tableName + " WHERE Id = ?;", new Object[] {String.valueOf(id)});
        }
    }

    public void clearMetadataDatabase(SQLiteDatabase db) {
        if (isDatabaseExists(db)) {
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            List<String> tables = new ArrayList<String>();
            try {
                while (c.moveToNext()) {
                    String item = c.getString(0);
                    // Skips android_metadata, the locale table the Android database layer
                    // maintains, so only the generated tables get dropped.
                    if (!"android_metadata".equals(item)) {
                        tables.add(item);
                    }
                }
            } finally {
                c.close();
            }

            // The names are collected and the cursor is closed before dropping, so sqlite_master
            // is not changed while it is still being read.
            for (String t : tables) {
                db.execSQL(new QueryBuilder().dropTableQuery(t));
            }
        }
    }

    public Cursor executeQuery(SQLiteDatabase db, String tableName,
                               String[] columns, String selection, String[] selectionArgs) {
        return db.query(tableName, columns, selection, selectionArgs, null, null, null);
    }

    /**
     * Opens the writable database itself. A failed drop is logged and the loop moves on to the
     * next object, and a null list drops nothing.
     */
    public void dropObjectsTables(List<String> objects) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (objects != null) {
            for (String object : objects) {
                try {
                    db.execSQL("DROP TABLE IF EXISTS " + SQLHelperUtils.escapeSQLIdentifier(object));
                } catch (SQLException e) {
                    Taro.getInstance().getTaroLogger().logException(TAG, e);
                }
            }
        }
    }

    public Cursor executeQuery(SQLiteDatabase db, String tableName, String[] columns, String[] selection, String[] selectionArgs) {
        String selectionQuery = null;
        // The column array is turned into a where string by QueryBuilder. A null selection leaves
        // the query without a filter.
        if (selection != null) {
            selectionQuery = QueryBuilder.generateQuerySelectionParams(selection);
        }
        return executeQuery(db, tableName, columns, selectionQuery, selectionArgs);
    }

    public boolean isTableExists(SQLiteDatabase db, String tableName) {
        // A null name, a null database or a closed database all report the table as missing
        // without running a query.
        if (tableName == null || db == null || !db.isOpen()) {
            return false;
        }
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                new String[] {"table", tableName});
        if (!cursor.moveToFirst()) {
            return false;
        }
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    private boolean isDatabaseExists(SQLiteDatabase db) {
        // Checks for the database file on disk at the path the open database reports.
        return new File(db.getPath()).exists();
    }

    private void addNewTables(SQLiteDatabase db) {
        for (Metadata md : mData) {
            // Only tables that are missing get created. Existing tables keep their columns, which
            // updateMetadata is the method that changes.
            if (!isTableExists(db, md.getObjectName())) {
                new QueryBuilder(md).createTable(db);
            }
        }
    }

}
