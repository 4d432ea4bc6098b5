/*
 * Keeps the indicator performance database, whose two tables hold indicators and their ranks,
 * linked by the indicator's target name stored in rank.performanceName. insertItems compiles both
 * insert statements once and reuses them. In one transaction it empties both tables and inserts
 * the list. Binding an indicator records its target name and switches mInsertType to RANK, so the
 * same insertData path then writes that indicator's ranks with the rank statement. Schema changes
 * run through onUpgrade and onDowngrade. The two cursor methods read the rows back in sorted
 * order.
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
import org.aldevan.taro.databases.contracts.IndicatorContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.exceptions.TaroSQLiteException;
import org.aldevan.taro.model.performance.IndicatorModel;
import org.aldevan.taro.model.performance.Rank;
import org.syterio.taro.commons.database.TableCreator;

/**
 * This is a SQLite Helper class to manage Indicator job performance
 * measure databases.
 * 
 */
public class IndicatorSQLiteHelper extends AbstractPerformanceSQLiteHelper<IndicatorModel> {

	private static final String TAG = IndicatorSQLiteHelper.class.getSimpleName();

	public static final String DATABASE_NAME = "indicatorPerformance.db";
	private static final int DATABASE_VERSION = 2;
	/**
	 * The column order sets the bind positions 1 to 5, so any binding code for indicators must
	 * follow this order.
	 */
	private static final String INDICATOR_SQL_QUERY = "INSERT INTO indicator("
			+ "targetName,timePeriodEndTime,timeFrame,rankPosition,"
			+ "jobTemplateId)" + "VALUES(?, ?, ?, ?, ?);";
	/**
	 * Position 1 takes mCurrentIndicatorName, not a field of Rank, and the other four positions
	 * come from the Rank model in the order shown.
	 */
	private static final String RANK_SQL_QUERY = "INSERT INTO rank("
			+ "performanceName,contactName,targetValue,actualValue,rankNumber)"
			+ "VALUES(?, ?, ?, ?, ?);";

	/**
	 * Both statements are compiled on the first insertItems call against that call's database and
	 * are kept until close clears them.
	 */
	private SQLiteStatement mIndicatorSqlStatement;
    private SQLiteStatement mRankSqlStatement;
    /**
     * Holds the target name of the indicator whose ranks are being bound. It is written before the
     * nested rank insert, so every rank row gets its parent's name.
     */
    private String mCurrentIndicatorName;

	/**
	 * Constructs an IndicatorSQLiteHelper object for the indicator
	 * performance database.
	 * 
	 * @param context
	 *            is the Context within which to work
	 */
	public IndicatorSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	/**
	 * Called when the database is created for the first time. This is where
	 * the creation of tables should happen.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		DatabaseUpgrade.createIndicatorPerformanceTable(db);
		DatabaseUpgrade.createIndicatorRankTable(db);
	}

	/**
	 * Called when the database is upgraded.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade adds jobTemplateId whatever oldVersion is, then stamps DATABASE_VERSION
		// rather than newVersion.
		if (newVersion > oldVersion) {
			Taro.getInstance().getTaroLogger()
					.logAction(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			DatabaseUpgrade.addColumn(db, "indicator", "jobTemplateId");
			db.setVersion(DATABASE_VERSION);
		} else if (newVersion < oldVersion) {
			onDowngrade(db, oldVersion, newVersion);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
		// Both tables are rebuilt in one transaction. If either step throws,
		// setTransactionSuccessful is skipped, endTransaction rolls back the whole downgrade, and
		// the error is rethrown as TaroException after logging.
		try {
			db.beginTransaction();
			downgrade(db, new TableCreator() {
				@Override
				public void create(SQLiteDatabase db) {
					DatabaseUpgrade.createIndicatorPerformanceTable(db);
				}
			}, "indicator", TaroWorksModelContractUtils.allColumnsFromContractAsArray(IndicatorContract.IndicatorColumns.class));
			downgrade(db, new TableCreator() {
				@Override
				public void create(SQLiteDatabase db) {
					DatabaseUpgrade.createIndicatorRankTable(db);
				}
			}, "rank", TaroWorksModelContractUtils.allColumnsFromContractAsArray(IndicatorContract.RankColumns.class));
			// The version is set inside the transaction, so it commits or rolls back together with
			// the table changes.
			db.setVersion(newVersion);
			db.setTransactionSuccessful();
		} catch (IllegalAccessException e) {
			Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
			throw new TaroException(e);
		} catch (SQLiteException e) {
			Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
			throw new TaroException(e);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade finished.");
	}

	@Override
	public synchronized void close() {
		super.close();
		// Clearing the statements makes the next insertItems compile fresh ones against the
		// reopened database.
		this.mIndicatorSqlStatement = null;
		this.mRankSqlStatement = null;
	}

    /**
     * Deletes the old indicator and rank data and inserts the passed indicators
     * together with their ranks.
     *
     * @param db            An open SQLiteDatabase instance
     * @param indicatorList The performance data list
     * @throws TaroSQLiteException
     */
    public void insertItems(SQLiteDatabase db, List<IndicatorModel> indicatorList) throws TaroSQLiteException {
        // A later call passing a different db still reuses statements compiled on the first one,
        // until close resets them.
        if (this.mIndicatorSqlStatement == null)
            this.mIndicatorSqlStatement = db.compileStatement(INDICATOR_SQL_QUERY);
        if (this.mRankSqlStatement == null)
            this.mRankSqlStatement = db.compileStatement(RANK_SQL_QUERY);

        try {
            db.beginTransaction();
            // Clearing inside the same transaction means a failed insert restores the old rows. An
            // empty list commits two empty tables.
            clearTables(db, "indicator", "rank");
            // Only the indicator statement is passed here. Ranks are inserted from the PERFORMANCE
            // branch of bindValues, once for each indicator.
            insertData(db, this.mIndicatorSqlStatement, indicatorList);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public Cursor getIndicatorCursor(SQLiteDatabase db) {
        return executePerformanceQuery(db, "indicator", "targetName COLLATE NOCASE ASC");
    }

    public Cursor getRankCursor(SQLiteDatabase db, String indicatorName) {
        // Selects one indicator's ranks by performanceName. The CAST sorts numerically, so rank 2
        // comes before 10, which a text sort would reverse.
        return executeQueryWithSelection(
                db,
                String.format("%s = ?", "performanceName"),
                new String[] { indicatorName },
                "CAST(rankNumber AS INTEGER)");
    }

    @Override
    protected void bindValues(SQLiteDatabase db, SQLiteStatement statement, Object modelObj) {
        // mInsertType picks the overload that matches the statement in use. Any value other than
        // PERFORMANCE or RANK throws.
        switch (mInsertType) {
            case PERFORMANCE:
                bindValues(db, statement, (IndicatorModel) modelObj);
                break;
            case RANK:
                bindValues(statement, (Rank) modelObj);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    private void bindValues(SQLiteDatabase db, SQLiteStatement statement, IndicatorModel indicatorModel) throws TaroSQLiteException {
        bindTypeValues(statement, indicatorModel);
        mCurrentIndicatorName = indicatorModel.getTargetName();
        // Switch to RANK while this indicator's ranks go through insertData, then back to
        // PERFORMANCE for the next indicator, also when a rank fails.
        mInsertType = InsertType.RANK;
        try {
            insertData(db, mRankSqlStatement, indicatorModel.getRank());
        } finally {
            mInsertType = InsertType.PERFORMANCE;
        }
    }

    private void bindValues(SQLiteStatement sqLiteStatement, Rank rankModel) {
        // Binding relies on mCurrentIndicatorName, so a Rank can only be bound while its indicator
        // is being inserted.
        sqLiteStatement.bindString(1, mCurrentIndicatorName);
        sqLiteStatement.bindString(2, rankModel.getContactName());
        sqLiteStatement.bindDouble(3, rankModel.getTargetValue());
        sqLiteStatement.bindDouble(4, rankModel.getActualValue());
        sqLiteStatement.bindLong(5, rankModel.getRankNumber());
    }
}
