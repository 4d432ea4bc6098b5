/*
 * Gives the performance databases a shared way to bulk-write and read rows. A subclass supplies
 * bindValues, and insertData runs it over a list with one prepared statement, reusing that
 * statement row after row. mInsertType is left for subclasses to read in bindValues when choosing
 * what to bind; nothing in this class changes it from PERFORMANCE. The query methods return open
 * cursors, which the caller must close.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import java.io.File;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.exceptions.TaroSQLiteException;
import org.aldevan.taro.model.performance.TargetModel;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

/**
 * Base of the performance databases (targets, indicators). Each holds a table of performances
 * with the five columns bound by bindTypeValues, and a "rank" table with the ranking of each.
 *
 * @param <T> the performance model stored in the first table
 */
public abstract class AbstractPerformanceSQLiteHelper<T extends TargetModel> extends TaroSQLiteOpenHelper {

    private static final String RANK_TABLE_NAME = "rank";

    /**
     * Which kind of row bindValues is given: a performance, or one of its ranks.
     */
    public enum InsertType {
        PERFORMANCE,
        RANK
    }

    protected InsertType mInsertType = InsertType.PERFORMANCE;

    /**
     * @param context context from which the helper is created
     * @param dbName  database file name, resolved through DatabaseUtils.getTaroDatabasePath
     * @param version database version
     */
    public AbstractPerformanceSQLiteHelper(final Context context, String dbName, int version) {
        // Any getDatabasePath lookup on this context returns DatabaseUtils.getTaroDatabasePath for
        // the name, so the helper's file lives there instead of in the default databases folder.
        // All other calls go to the given context.
        super(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(DatabaseUtils.getTaroDatabasePath(context, name));
            }
        }, dbName, null, version);
    }

    /**
     * Binds one item of the list given to insertData to the statement.
     */
    protected abstract void bindValues(SQLiteDatabase db, SQLiteStatement statement, Object object);

    /**
     * For each item: bindValues, execute, clearBindings. Runs in the caller's transaction.
     *
     * @throws TaroSQLiteException if a row is refused
     */
    protected void insertData(SQLiteDatabase db, SQLiteStatement statement, List<?> items) throws TaroSQLiteException {
        // An empty list executes nothing. The first refused row ends the loop; rows already
        // executed stay pending in the caller's transaction, which decides whether they are kept.
        for (Object item : items) {
            try {
                bindValues(db, statement, item);
                statement.execute();
            } catch (SQLException e) {
                // Only sqlcipher's SQLException is wrapped; other runtime exceptions from
                // bindValues pass through unchanged.
                throw new TaroSQLiteException(e);
            } finally {
                // Also after a failure, so no value is left bound for the next use.
                statement.clearBindings();
            }
        }
    }

    /**
     * Binds parameters 1 to 5 to targetName, timePeriodEndTime, timeFrame, rankPosition and
     * jobTemplateId. A missing jobTemplateId is left unbound, so it is stored as NULL.
     */
    protected void bindTypeValues(SQLiteStatement statement, T performance) {
        statement.bindString(1, performance.getTargetName());
        statement.bindString(2, performance.getTimePeriodEndTime());
        statement.bindString(3, performance.getTimeFrame());
        // The rank position is bound as an integer, not as text.
        statement.bindLong(4, performance.getRankPosition());
        if (performance.getJobTemplateId() != null) {
            statement.bindString(5, performance.getJobTemplateId());
        }
    }

    /**
     * Deletes every row of the given tables.
     */
    protected void clearTables(SQLiteDatabase db, String... tables) {
        for (String table : tables) {
            // A null where clause deletes every row; the tables themselves remain.
            db.delete(table, null, null);
        }
    }

    /**
     * All rows of the given table, in the given order.
     */
    protected Cursor executePerformanceQuery(SQLiteDatabase db, String table, String orderBy) {
        // Null columns and a null selection give every column of every row.
        return db.query(table, null, null, null, null, null, orderBy);
    }

    /**
     * Rows of the rank table that match the selection, in the given order.
     */
    protected Cursor executeQueryWithSelection(SQLiteDatabase db, String selection, String[] selectionArgs,
                                               String orderBy) {
        // Always reads RANK_TABLE_NAME. selectionArgs fill the ? marks of selection, such as one
        // built by QueryBuilder.generateQuerySelectionParams.
        return db.query(RANK_TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);
    }
}
