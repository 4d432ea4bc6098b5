/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement (3.x API). The real
 * library needs a native engine built for Android devices, which cannot load on this JVM. This
 * stand-in runs over android.database.sqlite and does NOT encrypt anything.
 */
package net.sqlcipher.database;

/**
 * A compiled statement; delegates to android.database.sqlite.SQLiteStatement.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        mStatement.bindDouble(index, value);
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    public void execute() {
        try {
            mStatement.execute();
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.translate(e);
        }
    }
}
