/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook (3.x API). The
 * real library needs a native engine built for Android devices, which cannot load on this JVM.
 * This stand-in runs over android.database.sqlite and does NOT encrypt anything.
 */
package net.sqlcipher.database;

/**
 * Called around keying when a database is opened.
 */
public interface SQLiteDatabaseHook {

    /**
     * Runs after the file is opened and before the key would be applied.
     */
    void preKey(SQLiteDatabase database);

    /**
     * Runs after the key would have been applied.
     */
    void postKey(SQLiteDatabase database);
}
