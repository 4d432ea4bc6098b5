/*
 * Keeps target performance entries and their rankings in a target table and a rank table of
 * targetPerformance.db, built on AbstractPerformanceSQLiteHelper. insertItems replaces both
 * tables' contents in one transaction: it calls insertData with the target statement, and binding
 * each target runs a nested insertData over that target's ranks with the rank statement. The
 * shared fields mInsertType and mCurrentTargetName tell the bindValues override which row type to
 * bind and which target name a rank belongs to. Version 2 adds jobTemplateId on upgrade, a
 * downgrade rebuilds both tables in one transaction, and the two queries read targets by name and
 * ranks by performance name.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.Context;
import android.database.Cursor;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.TargetContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroSQLiteException;
import org.aldevan.taro.model.performance.Rank;
import org.aldevan.taro.model.performance.TargetModel;
import org.syterio.taro.commons.database.TableCreator;

public class TargetSQLiteHelper extends AbstractPerformanceSQLiteHelper<TargetModel> {

    private static final String TARGET_SQL_QUERY = "INSERT INTO target(targetName,timePeriodEndTime,timeFrame,rankPosition,jobTemplateId)" + "VALUES(?, ?, ?, ?, ?);";
    /**
     * performanceName is not a Rank field; it is filled from mCurrentTargetName, which ties each
     * rank row to the target it was inserted under.
     */
    private static final String RANK_SQL_QUERY = "INSERT INTO rank(performanceName,contactName,targetValue,actualValue,rankNumber)" + "VALUES(?, ?, ?, ?, ?);";

    private static final String TAG = TargetSQLiteHelper.class.getSimpleName();
    public static final String DATABASE_NAME = "targetPerformance.db";
    /**
     * Version 2 corresponds to the jobTemplateId column that onUpgrade adds.
     */
    private static final int DATABASE_VERSION = 2;

    private SQLiteStatement mRankSqlStatement;
    private SQLiteStatement mTargetSqlStatement;
    /**
     * Set per target just before its ranks are inserted, so it only holds a meaningful value
     * during that nested rank insert.
     */
    private String mCurrentTargetName;

    public TargetSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DatabaseUpgrade.createTargetPerformanceTable(sqLiteDatabase);
        DatabaseUpgrade.createTargetRankTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any upgrade adds jobTemplateId without checking oldVersion, then writes 2 as the stored
        // version.
        if (newVersion > oldVersion) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            DatabaseUpgrade.addColumn(sqLiteDatabase, "target", "jobTemplateId");
            sqLiteDatabase.setVersion(DATABASE_VERSION);
        } else if (newVersion < oldVersion) {
            onDowngrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);

        try {
            // One transaction spans both table rebuilds and the version write, so a failure while
            // rebuilding rank also rolls back the target rebuild and the version stays as it was.
            sqLiteDatabase.beginTransaction();
            downgrade(sqLiteDatabase, new TableCreator() {
                @Override
                public void create(SQLiteDatabase sqLiteDatabase) {
                    DatabaseUpgrade.createTargetPerformanceTable(sqLiteDatabase);
                }
            }, "target", TaroWorksModelContractUtils.allColumnsFromContractAsArray(TargetContract.TargetColumns.class));
            downgrade(sqLiteDatabase, new TableCreator() {
                @Override
                public void create(SQLiteDatabase sqLiteDatabase) {
                    DatabaseUpgrade.createTargetRankTable(sqLiteDatabase);
                }
            }, "rank", TaroWorksModelContractUtils.allColumnsFromContractAsArray(TargetContract.RankColumns.class));
            // Written inside the transaction so the new version commits only together with both
            // rebuilt tables.
            sqLiteDatabase.setVersion(newVersion);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } catch (SQLiteException e) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
        }
        Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade finished.");
    }

    @Override
    public synchronized void close() {
        super.close();
        // Both cached statements belong to the closed connection, so they are reset and recompiled
        // by the next insertItems.
        this.mRankSqlStatement = null;
        this.mTargetSqlStatement = null;
    }

    /**
     * Replaces all stored data: clearTables runs in the same transaction as the inserts, so if any
     * target or rank insert throws, the rollback also restores whatever was cleared; an empty list
     * leaves both tables empty after commit.
     */
    public void insertItems(SQLiteDatabase database, List<TargetModel> targetList) throws TaroSQLiteException {
        if (this.mTargetSqlStatement == null) {
            this.mTargetSqlStatement = database.compileStatement(TARGET_SQL_QUERY);
        }
        // The rank statement is compiled up front as well, because binding each target inserts its
        // ranks through it.
        if (this.mRankSqlStatement == null) {
            this.mRankSqlStatement = database.compileStatement(RANK_SQL_QUERY);
        }

        try {
            database.beginTransaction();
            clearTables(database, "target", "rank");

            insertData(database, this.mTargetSqlStatement, targetList);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public Cursor getTargetCursor(SQLiteDatabase database) {
        // NOCASE makes "alpha" sort before "Beta", whereas plain binary ordering would put
        // uppercase "B" first.
        return executePerformanceQuery(database, "target", "targetName COLLATE NOCASE ASC");
    }

    public Cursor getRankCursor(SQLiteDatabase database, String ranking) {
        // Selects rows whose performanceName equals the given value; the cast orders rank numbers
        // numerically, so 2 comes before 10, while text ordering would put "10" before "2".
        return executeQueryWithSelection(database, String.format("%s = ?", "performanceName"), new String[]{ranking}, "CAST(rankNumber AS INTEGER)");
    }

    @Override
    protected void bindValues(SQLiteDatabase db, SQLiteStatement sqLiteStatement, Object object) {
        // mInsertType picks the row type; any value other than PERFORMANCE or RANK throws
        // IllegalArgumentException.
        switch (mInsertType) {
            case PERFORMANCE:
                bindValues(db, sqLiteStatement, (TargetModel) object);
                break;
            case RANK:
                bindValues(sqLiteStatement, (Rank) object);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * mCurrentTargetName must be set before the nested rank insert, because binding a Rank reads
     * it. mInsertType is switched to RANK for that nested call and back to PERFORMANCE afterwards,
     * also when a rank fails.
     */
    private void bindValues(SQLiteDatabase db, SQLiteStatement statement, TargetModel targetModel) throws TaroSQLiteException {
        bindTypeValues(statement, targetModel);
        this.mCurrentTargetName = targetModel.getTargetName();
        this.mInsertType = InsertType.RANK;
        try {
            // Ranks are inserted while the target statement still holds this target's bindings;
            // the two statements are separate, so the nested insert does not disturb them.
            insertData(db, this.mRankSqlStatement, targetModel.getRank());
        } finally {
            this.mInsertType = InsertType.PERFORMANCE;
        }
    }

    private void bindValues(SQLiteStatement statement, Rank rank) {
        statement.bindString(1, this.mCurrentTargetName);
        statement.bindString(2, rank.getContactName());
        // Target and actual values are stored as doubles and the rank number as a long.
        statement.bindDouble(3, rank.getTargetValue());
        statement.bindDouble(4, rank.getActualValue());
        statement.bindLong(5, rank.getRankNumber());
    }

}
