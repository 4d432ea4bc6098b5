/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper (3.x API). The real
 * library needs a native engine built for Android devices, which cannot load on this JVM. This
 * stand-in runs over android.database.sqlite and does NOT encrypt anything: the password is
 * ignored and files are plain SQLite databases.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

/**
 * Opens the database file at context.getDatabasePath(name), creating or migrating it. As in
 * SQLCipher 3.x, a stored version other than the requested one goes to onUpgrade in both
 * directions (there is no onDowngrade call); version 0 goes to onCreate. The create or upgrade and
 * the version change run in one transaction.
 */
public abstract class SQLiteOpenHelper {

    private final Context mContext;
    private final String mName;
    private final int mNewVersion;
    private final SQLiteDatabaseHook mHook;

    private SQLiteDatabase mDatabase;
    private boolean mIsInitializing;

    /**
     * The factory argument is dropped, not kept or passed on, unlike the library.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, SQLiteDatabaseHook hook) {
        mContext = context;
        mName = name;
        mNewVersion = version;
        mHook = hook;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Returns the open database, opening (and creating or migrating) it first if needed. The
     * password is ignored.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        if (mIsInitializing) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }

        boolean success = false;
        SQLiteDatabase db = null;
        try {
            mIsInitializing = true;
            File file = mContext.getDatabasePath(mName);
            if (!file.exists() && file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            db = SQLiteDatabase.openOrCreateDatabase(file, password, null, mHook);

            int version = db.getVersion();
            if (version != mNewVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mNewVersion);
                    }
                    db.setVersion(mNewVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            success = true;
            mDatabase = db;
            return db;
        } finally {
            mIsInitializing = false;
            if (!success && db != null) {
                db.close();
            }
        }
    }

    /**
     * Same database as getWritableDatabase(String).
     */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        // Never falls back to a read-only open. The library tries read-only when the writable open
        // fails, while here that failure is thrown.
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
        }
        mDatabase = null;
    }
}
