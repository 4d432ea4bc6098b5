/*
 * Stores pairs of task activity id and submission id in a submission table inside submission.db,
 * opened through the SQLCipher-based TaroSQLiteOpenHelper. The constructor redirects the database
 * file location, onCreate builds the table, and onUpgrade only logs for higher versions while
 * lower versions go to onDowngrade, which rebuilds the table through downgradeWithTransaction
 * using the contract's column list. insertItems uses a compiled statement cached on the helper
 * until close, and the delete and query methods pass the caller's selection straight to the
 * database.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.SubmissionContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

public class SubmissionSQLiteHelper extends TaroSQLiteOpenHelper {

    /**
     * Bind index 1 is task_activity_id and index 2 is submission_id, matching the order
     * insertItems binds them in.
     */
    private static final String SUBMISSION_SQL_QUERY = "INSERT INTO submission(task_activity_id, submission_id)" + "VALUES(?, ?);";

    private static final String TAG = SubmissionSQLiteHelper.class.getSimpleName();
    public static final String DATABASE_NAME = "submission.db";
    public static final int DATABASE_VERSION = 1;
    /**
     * Compiled from the first database passed to insertItems, reused by every later call, and
     * reset in close so the next insert compiles again.
     */
    private SQLiteStatement mSqLiteStatement;

    public SubmissionSQLiteHelper(Context context) {
        // The anonymous ContextWrapper overrides getDatabasePath, so a path lookup for
        // submission.db through this context resolves to DatabaseUtils.getTaroDatabasePath instead
        // of the wrapped context's own database directory.
        super(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(DatabaseUtils.getTaroDatabasePath(context, name));
            }
        }, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DatabaseUpgrade.createSubmissionTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Equal versions match neither branch and nothing happens; an upgrade changes no schema
        // here and only writes a log line.
        if (newVersion > oldVersion) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        } else if (newVersion < oldVersion) {
            onDowngrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
        try {
            // Both caught failure kinds are logged and rethrown wrapped in TaroException, so
            // "Downgrade finished." is logged only when the rebuild returns normally.
            downgradeWithTransaction(sqLiteDatabase, newVersion, new TableCreator() {
                @Override
                public void create(SQLiteDatabase sqLiteDatabase) {
                    DatabaseUpgrade.createSubmissionTable(sqLiteDatabase);
                }
            }, "submission", TaroWorksModelContractUtils.allColumnsFromContractAsArray(SubmissionContract.SubmissionColumns.class));
        } catch (IllegalAccessException e) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } catch (SQLiteException e) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        }
        Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade finished.");
    }

    @Override
    public synchronized void close() {
        super.close();
        // The cached statement belongs to the connection that was just closed, so it is dropped
        // and insertItems compiles a new one on its next call.
        this.mSqLiteStatement = null;
    }

    /**
     * Each call inserts one row in its own transaction; if a bind or execute throws,
     * setTransactionSuccessful is skipped and endTransaction in the finally block rolls the insert
     * back.
     */
    public void insertItems(SQLiteDatabase database, String taskActivityId, String submissionId) {
        if (this.mSqLiteStatement == null) {
            this.mSqLiteStatement = database.compileStatement(SUBMISSION_SQL_QUERY);
        }

        try {
            database.beginTransaction();

            this.mSqLiteStatement.bindString(1, taskActivityId);
            this.mSqLiteStatement.bindString(2, submissionId);
            this.mSqLiteStatement.execute();
            // Clearing the bindings leaves the shared statement empty for the next call.
            this.mSqLiteStatement.clearBindings();

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * A null where clause deletes every row of the submission table.
     */
    public void deleteSubmission(SQLiteDatabase database, String where, String[] selectionArgs) {
        database.delete("submission", where, selectionArgs);
    }

    /**
     * Null columns returns all columns, and with no order-by the row order is whatever SQLite
     * yields; the caller owns and must close the cursor.
     */
    public Cursor getSubmissionCursorForQuery(SQLiteDatabase database, String selection, String[] selectionArgs) {
        return database.query("submission",
                        null,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        null);
    }
}
