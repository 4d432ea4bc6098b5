/*
 * Stores log entries in a taro_logs table of taro_logs.db, each row holding a timestamp, tag,
 * message and additional file path from a TaroLogItem. The constructor redirects the database file
 * location, onUpgrade only logs for higher versions, and onDowngrade rebuilds the table while
 * on-device log recording is switched off, restoring it afterwards. insertLog writes a whole
 * collection in one transaction with a statement cached until close, clearLogs deletes all or
 * selected rows, and retrieveLogs returns every row oldest first.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import java.io.File;
import java.util.Collection;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.TaroLogItemContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.model.TaroLogItem;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

public class TaroLogsSQLiteHelper extends TaroSQLiteOpenHelper {

    /**
     * The class column receives the item's tag, and the bind indexes 1 to 4 follow this column
     * order.
     */
    private static final String SQL = "INSERT INTO taro_logs(timestamp, class, message, file)" + "VALUES(?, ?, ?, ?);";

    /**
     * Public so callers can query with the same oldest-first ordering.
     */
    public static final String ORDER_BY_TIMESTAMP = "timestamp ASC";
    private static final String TAG = TaroLogsSQLiteHelper.class.getSimpleName();
    public static final String DATABASE_NAME = "taro_logs.db";
    public static final int DATABASE_VERSION = 2;
    /**
     * Compiled on the first insertLog call, reused after that, and reset in close.
     */
    private SQLiteStatement mSqLiteStatement;

    public TaroLogsSQLiteHelper(Context context) {
        super(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(DatabaseUtils.getTaroDatabasePath(context, name));
            }
        }, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DatabaseUpgrade.createTaroLogsTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Equal versions do nothing, and an upgrade changes no schema here, only logging.
        if (newVersion > oldVersion) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        } else if (newVersion < oldVersion) {
            onDowngrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
        // Records whether recording was on, so the finally block re-enables it only if this method
        // turned it off; if it was already off it stays off.
        boolean wasRecordingLogs = false;
        try {
            // Recording is switched off before the table rebuild starts, so
            // isRecordingLogsOnDevice reports false for the whole downgrade.
            if (Taro.getInstance().isRecordingLogsOnDevice()) {
                wasRecordingLogs = true;
                Taro.getInstance().setRecordingLogsOnDevice(false);
            }
            downgradeWithTransaction(sqLiteDatabase, newVersion, new TableCreator() {
                @Override
                public void create(SQLiteDatabase sqLiteDatabase) {
                    DatabaseUpgrade.createTaroLogsTable(sqLiteDatabase);
                }
            }, "taro_logs", TaroWorksModelContractUtils.allColumnsFromContractAsArray(TaroLogItemContract.TaroLogItemColumns.class));
        } catch (IllegalAccessException e) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } catch (SQLiteException e) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } finally {
            // Runs in finally, so recording is restored even when the downgrade fails and a
            // TaroException is thrown.
            if (wasRecordingLogs) {
                Taro.getInstance().setRecordingLogsOnDevice(true);
            }
        }
        Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade finished.");
    }

    @Override
    public synchronized void close() {
        super.close();
        // The statement belongs to the closed connection, so the next insertLog compiles a new
        // one.
        this.mSqLiteStatement = null;
    }

    /**
     * All items go in one transaction: either every row commits or none does, and an empty
     * collection commits no rows.
     */
    public void insertLog(SQLiteDatabase database, Collection<TaroLogItem> itemCollection) {
        if (mSqLiteStatement == null) {
            mSqLiteStatement = database.compileStatement(SQL);
        }

        try {
            database.beginTransaction();

            for (TaroLogItem log : itemCollection) {
                mSqLiteStatement.bindLong(1, log.getTimeStamp());
                mSqLiteStatement.bindString(2, log.getTag());
                mSqLiteStatement.bindString(3, log.getMessage());
                mSqLiteStatement.bindString(4, log.getAdditionalFilePath());
                mSqLiteStatement.execute();
                // Clearing after each row stops one item's values from carrying over to the next.
                mSqLiteStatement.clearBindings();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void clearLogs(SQLiteDatabase database) {
        // Null selection and arguments make the delete remove every log row.
        this.clearLogs(database, null, null);
    }

    public void clearLogs(SQLiteDatabase database, String selection, String[] selectionArgs) {
        database.delete("taro_logs", selection, selectionArgs);
    }

    public Cursor retrieveLogs(SQLiteDatabase database) {
        // Null columns returns all columns; the cursor is owned by the caller.
        return database.query("taro_logs", null, null, null, null, null, ORDER_BY_TIMESTAMP);
    }
}
