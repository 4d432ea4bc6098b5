/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (3.x API). The real
 * library needs a native engine built for Android devices, which cannot load on this JVM. This
 * stand-in runs over android.database.sqlite and does NOT encrypt anything: the password is
 * ignored and files are plain SQLite databases.
 */
package net.sqlcipher.database;

import android.content.ContentValues;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

/**
 * A database handle that delegates to an android.database.sqlite.SQLiteDatabase. SQL errors
 * come out as net.sqlcipher.database.SQLiteException, as with the real library.
 */
public class SQLiteDatabase {

    /**
     * Creates cursors for queries. The stand-in ignores any factory given.
     */
    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase mDatabase;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Opens the file, creating it if needed, and runs the hook's preKey and postKey around the
     * point where the key would be applied. The password is ignored.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, SQLiteDatabaseHook databaseHook) {
        SQLiteDatabase db;
        try {
            // Any password opens a plain SQLite file here, and a file encrypted by the real
            // library cannot be read. With the library, a wrong key fails instead.
            db = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
        if (databaseHook != null) {
            databaseHook.preKey(db);
            databaseHook.postKey(db);
        }
        return db;
    }

    public void execSQL(String sql) {
        try {
            mDatabase.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDatabase.execSQL(sql, bindArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    /**
     * Runs one statement as given. SQLCipher-only statements (ATTACH ... KEY, sqlcipher_export)
     * fail here with SQLiteException, because the stand-in has no cipher.
     */
    public void rawExecSQL(String sql) {
        execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new CursorWrapper(mDatabase.rawQuery(sql, selectionArgs));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        try {
            return new CursorWrapper(mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    /**
     * @return the new row id, or -1 on an error (which is logged, not thrown)
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDatabase.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDatabase.update(table, values, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDatabase.delete(table, whereClause, whereArgs);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(mDatabase.compileStatement(sql));
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        try {
            mDatabase.beginTransaction();
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            mDatabase.endTransaction();
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public int getVersion() {
        try {
            return mDatabase.getVersion();
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public void setVersion(int version) {
        try {
            mDatabase.setVersion(version);
        } catch (android.database.SQLException e) {
            throw translate(e);
        }
    }

    public boolean isOpen() {
        return mDatabase.isOpen();
    }

    public void close() {
        mDatabase.close();
    }

    public String getPath() {
        return mDatabase.getPath();
    }

    /**
     * Turns an android.database error into the SQLCipher exception type callers catch.
     */
    static SQLiteException translate(android.database.SQLException e) {
        // Every error becomes a plain SQLiteException. Callers catching the library's subclasses,
        // such as SQLiteConstraintException, never see them here. The original error is kept as
        // the cause.
        SQLiteException result = new SQLiteException(e.getMessage());
        result.initCause(e);
        return result;
    }
}
