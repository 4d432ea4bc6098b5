/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.SQLException (3.x API). The real library
 * needs a native engine built for Android devices, which cannot load on this JVM. This stand-in
 * runs over android.database.sqlite and does NOT encrypt anything.
 */
package net.sqlcipher;

/**
 * An error while running SQL.
 */
public class SQLException extends RuntimeException {

    public SQLException(String error) {
        super(error);
    }
}
