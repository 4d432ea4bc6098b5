/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteQueryBuilder (3.x API). The
 * real library needs a native engine built for Android devices, which cannot load on this JVM.
 * This stand-in runs over android.database.sqlite and does NOT encrypt anything.
 */
package net.sqlcipher.database;

import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

/**
 * Builds SELECT queries; delegates to android.database.sqlite.SQLiteQueryBuilder.
 */
public class SQLiteQueryBuilder {

    private final android.database.sqlite.SQLiteQueryBuilder mQueryBuilder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mQueryBuilder.setTables(inTables);
    }

    /**
     * With a map set, each requested column must be a key of it; a null projection selects
     * every mapped column.
     */
    public void setProjectionMap(Map<String, String> columnMap) {
        mQueryBuilder.setProjectionMap(columnMap);
    }

    public void appendWhere(CharSequence inWhere) {
        mQueryBuilder.appendWhere(inWhere);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        try {
            return new CursorWrapper(mQueryBuilder.query(db.mDatabase, projectionIn, selection, selectionArgs,
                    groupBy, having, sortOrder));
        } catch (android.database.SQLException e) {
            throw SQLiteDatabase.translate(e);
        }
    }
}
