/*
 * Base helper for SQLCipher databases that first opens them with a secret key and, if that fails,
 * retries without it so unencrypted files still open. The key comes from the constructor or, when
 * none was given, from the shared Security instance on every open. Subclasses implement
 * onDowngrade and can call downgradeWithTransaction, which rebuilds one table inside a single
 * transaction: it renames the table, recreates it through a TableCreator, copies the chosen
 * columns back and then sets the version.
 */
package org.syterio.taro.commons.database;

import android.content.Context;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.syterio.taro.commons.security.Security;

public abstract class TaroSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = TaroSQLiteOpenHelper.class.getSimpleName();
    /**
     * Null unless the key-taking constructor supplied a key, in which case getSecretKey returns it
     * instead of the Security key.
     */
    private String mSecretKey;

    @SuppressWarnings("unused")
    public TaroSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, SQLiteDatabaseHook databaseHook) {
        super(context, name, factory, version, databaseHook);
    }

    public TaroSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version, new TaroDefaultDBHook());
    }

    public TaroSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String secretKey) {
        this(context, name, factory, version);
        mSecretKey = secretKey;
    }

    public abstract void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public String getSecretKey() {
        return mSecretKey != null ? mSecretKey : Security.getInstance().getDatabaseSecretKey();
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase res;
        try {
            // If the keyed open fails, a keyless open is tried. If that also fails, the first
            // exception is rethrown, so callers see the keyed failure rather than the fallback
            // one.
            res = getWritableDatabase(getSecretKey());
        } catch (SQLiteException outerException) {
            try {
                res = openDatabaseWithoutSecretKey(true);
            } catch (SQLiteException e) {
                throw outerException;
            }
        }
        return res;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase res;
        try {
            res = getReadableDatabase(getSecretKey());
        } catch (SQLiteException outerException) {
            try {
                res = openDatabaseWithoutSecretKey(false);
            } catch (SQLiteException e) {
                throw outerException;
            }
        }
        return res;
    }

    public void downgradeWithTransaction(SQLiteDatabase sqLiteDatabase, int targetDatabaseVersion, TableCreator creator, String table, String... columns) {
        try {
            sqLiteDatabase.beginTransaction();
            // The version is set in the same transaction, so if the rename, create or copy throws,
            // endTransaction rolls back the table changes and the version together.
            downgrade(sqLiteDatabase, creator, table, columns);
            sqLiteDatabase.setVersion(targetDatabaseVersion);
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * Renames the given table to '<table>_tmp', creates a new table with the original name
     * and copies the kept columns from the temporary table into it; the temporary table is dropped afterwards.
     * @param columns columns to be stored
     */
    public void downgrade(SQLiteDatabase sqLiteDatabase, TableCreator creator, String table, String... columns) {
        String backupTable = table + "_tmp";
        // Renaming first frees the original name for creator. Each listed column must exist in
        // both the old and the new schema, and unlisted columns are lost.
        QueryBuilder.begin(sqLiteDatabase)
                .renameTable(table).to(backupTable)
                .end();
        creator.create(sqLiteDatabase);
        QueryBuilder.begin(sqLiteDatabase)
                .insertInto(table)
                .columnsForInsert(columns)
                .select()
                .columnsForSelect(columns)
                .from(backupTable)
                .end();
        QueryBuilder.begin(sqLiteDatabase)
                .dropIfExists(backupTable)
                .end();
    }

    /**
     * Retries the open in the requested mode without the secret key, logging a warning before the
     * attempt and again after success. A failure propagates to the public getters.
     */
    private SQLiteDatabase openDatabaseWithoutSecretKey(boolean writable) {
        Log.w(TAG, "Can't open database with secret key. Trying to open without key (may be not encrypted).");
        SQLiteDatabase res;
        if (writable) {
            res = getWritableDatabase("");
        } else {
            res = getReadableDatabase("");
        }

        Log.w(TAG, "Database opened but is not encrypted!");
        return res;
    }

    public static class TaroDefaultDBHook implements SQLiteDatabaseHook {
        @Override
        public void preKey(SQLiteDatabase sqLiteDatabase) {
            // Runs before the key is applied and fixes the KDF iteration count.
            // Encryptor.encryptDatabase passes this hook as well.
            sqLiteDatabase.execSQL("PRAGMA cipher_default_kdf_iter = '4000'");
        }

        @Override
        public void postKey(SQLiteDatabase sqLiteDatabase) {
        }
    }
}
