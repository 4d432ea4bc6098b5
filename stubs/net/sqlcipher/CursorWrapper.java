/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.CursorWrapper (3.x API). The real library
 * needs a native engine built for Android devices, which cannot load on this JVM. This stand-in
 * runs over android.database.sqlite and does NOT encrypt anything.
 */
package net.sqlcipher;

/**
 * Presents a cursor of android.database.sqlite as a net.sqlcipher.Cursor.
 */
public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

    /**
     * Wraps the cursor unchanged; values are read as stored, with nothing decrypted.
     */
    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
