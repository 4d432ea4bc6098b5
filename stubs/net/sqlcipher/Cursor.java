/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (3.x API). The real library needs a
 * native engine built for Android devices, which cannot load on this JVM. This stand-in runs over
 * android.database.sqlite and does NOT encrypt anything.
 */
package net.sqlcipher;

/**
 * The cursor type returned by the SQLCipher query methods; an android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
