/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (3.x API). The real
 * library needs a native engine built for Android devices, which cannot load on this JVM. This
 * stand-in runs over android.database.sqlite and does NOT encrypt anything.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/**
 * An SQLite error. The stand-in throws it in place of android.database.sqlite errors.
 */
public class SQLiteException extends SQLException {

    /**
     * Its cause, set by SQLiteDatabase.translate, is the original android.database error.
     */
    public SQLiteException(String error) {
        super(error);
    }
}
