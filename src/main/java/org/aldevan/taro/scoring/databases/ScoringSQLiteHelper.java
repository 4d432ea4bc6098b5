/*
 * Manages the SQLCipher scoring database: it creates the five scoring tables, moves the schema
 * between versions and writes server scoring responses. A response is written as a cascade. For
 * each survey version, its scoring groups go in one transaction, each group's score values go in
 * another, and each value's option and that option's question get transactions of their own. A
 * failure part way through therefore leaves the earlier levels committed. Insert statements are
 * compiled on first use, reused with fresh bindings for each row, and dropped by close so the next
 * write compiles them again.
 */
package org.aldevan.taro.scoring.databases;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.scoring.databases.contract.ScoringContract;
import org.aldevan.taro.scoring.model.Option;
import org.aldevan.taro.scoring.model.Question;
import org.aldevan.taro.scoring.model.ScoreValue;
import org.aldevan.taro.scoring.model.ScoringGetResponse;
import org.aldevan.taro.scoring.model.ScoringGroup;
import org.aldevan.taro.scoring.model.SurveyVersion;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

/**
 * ScoringSQLiteHelper
 *
 * Utility class that manages the database and help with operations on SQLite. This class MUST be instantiated in order
 * to use any of its methods.
 * 
 */
public class ScoringSQLiteHelper extends TaroSQLiteOpenHelper {

	private static final String TAG = ScoringSQLiteHelper.class.getSimpleName(); // get class name.

	public static final String DATABASE_NAME = "scoring.db";
	public static final String COMMA = ", ";
	public static final String INSERT_INTO = "INSERT INTO ";
	/**
	 * onUpgrade brings a lower stored version up to this one by adding printing_enabled to
	 * survey_version.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * insertQuestion binds the positional parameters in this column order: id, position, section
	 * position, name.
	 */
	private static final String QUESTION_TABLE_INSERT = "INSERT INTO question(question_id, position, section_position, name)VALUES(?, ?, ?, ?);";

	private static final String OPTION_TABLE_INSERT = "INSERT INTO option(option_id, name, question_id)VALUES(?, ?, ?);";

	private static final String SCORE_VALUE_TABLE_INSERT = "INSERT INTO score_value(s_value_id, value, s_group_id, option_id)VALUES(?, ?, ?, ?);";
	
	private static final String SCORING_GROUP_TABLE_INSERT = "INSERT INTO scoring_group(s_group_id, caption, created_date, is_PPI, survey_version_id)VALUES(?, ?, ?, ?, ?);";
	
	private static final String SURVEY_VERSION_TABLE_INSERT = "INSERT INTO survey_version(id, printing_enabled)VALUES(?, ?);";
	
	/**
	 * SQLiteStatement for Question Table
	 */
	private SQLiteStatement mQuestionSqLiteStatement;
	
	/**
	 * SQLiteStatement for Option Table
	 */
	private SQLiteStatement mOptionSqLiteStatement;
	
	/**
	 * SQLiteStatement for ScoreValue Table
	 */
	private SQLiteStatement mScoreValuesSqLiteStatement;
	
	/**
	 * SQLiteStatemen for ScoringGroup Table
	 */
	private SQLiteStatement mScoringGroupSqLiteStatement;
	
	/**
	 * SQLiteStatemen for SurveyVersion Table
	 */
	private SQLiteStatement mSurveyVersionSqLiteStatement;

	/**
	 * Creates the helper for the scoring database
	 * @param context
	 */
	public ScoringSQLiteHelper(Context context) {
		super(
		// Context wrapped so that the database path
		// is resolved by DatabaseUtils
				new ContextWrapper(context) {
					@Override
					public File getDatabasePath(String name) {
						return new File(DatabaseUtils.getTaroDatabasePath(context,
								name));
					}
				},
				// name of database file
				DATABASE_NAME,
				// no override factory; using default
				null,
				// DB schema version
				DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		DatabaseUpgrade.createQuestionTable(sqLiteDatabase);
		DatabaseUpgrade.createOptionTable(sqLiteDatabase);
		DatabaseUpgrade.createScoreValueTable(sqLiteDatabase);
		DatabaseUpgrade.createScoringGroupTable(sqLiteDatabase);
		DatabaseUpgrade.createSurveyVersionTable(sqLiteDatabase);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
		Taro.getInstance().getTaroLogger().logAction(TAG,
				"Downgrading database from version " + oldVersion + " to "
						+ newVersion);

		// The whole downgrade runs in one transaction. The version is set and the transaction
		// marked successful only if downgrade completes; otherwise endTransaction in the finally
		// block rolls back both the table change and the version.
		try {
			sqLiteDatabase.beginTransaction();
			
			TableCreator surveyVersionTableCreator = new TableCreator() {
				
				@Override
				public void create(SQLiteDatabase sqLiteDatabase) {
					DatabaseUpgrade.createSurveyVersionTable(sqLiteDatabase);
				}
			};
			            // Only survey_version is handled here. The table creator and the column
			            // names read from ScoringContract.SurveyVersionColumns are passed to the
			            // inherited downgrade method.
			            downgrade(sqLiteDatabase, surveyVersionTableCreator, "survey_version", TaroWorksModelContractUtils.allColumnsFromContractAsArray(ScoringContract.SurveyVersionColumns.class));

			sqLiteDatabase.setVersion(newVersion);
			sqLiteDatabase.setTransactionSuccessful();
		} catch (IllegalAccessException illegalAccessException) {
			Taro.getInstance()
					.getTaroLogger()
					.logAction(TAG,
							"Downgrade failed."
									+ illegalAccessException.getMessage());
			throw new TaroException(illegalAccessException);
		} catch (SQLiteException sqLiteException) {
			Taro.getInstance()
					.getTaroLogger()
					.logAction(TAG,
							"Downgrade failed."
									+ sqLiteException.getMessage());
			throw new TaroException(sqLiteException);
		} finally {
			if (sqLiteDatabase != null) {
				sqLiteDatabase.endTransaction();
			}
		}

		Taro.getInstance().getTaroLogger()
				.logAction(TAG, "Downgrade finished.");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
		// Any increase in version adds printing_enabled to survey_version; for example, going from
		// 1 to 2 adds the column and stamps version 2. A call whose newVersion is not greater goes
		// to onDowngrade instead.
		if (newVersion > oldVersion) {
			Taro.getInstance()
					.getTaroLogger()
					.logAction(
							TAG,
							"Upgrading database from version " + oldVersion
									+ " to " + newVersion);
			DatabaseUpgrade.addColumn(sqLiteDatabase, "survey_version", "printing_enabled");
			// Stamps DATABASE_VERSION rather than newVersion; the two are equal when the database
			// is opened through this class's constructor.
			sqLiteDatabase.setVersion(DATABASE_VERSION);
		} else {
			onDowngrade(sqLiteDatabase, oldVersion, newVersion);
		}
	}

	@Override
	public synchronized void close() {
		super.close();
		// The cached statements were compiled against the database that is now closed. Clearing
		// them makes each insert method compile a new statement on the next write.
		mScoreValuesSqLiteStatement = null;
		mScoringGroupSqLiteStatement = null;
		mOptionSqLiteStatement = null;
		mQuestionSqLiteStatement = null;
		mSurveyVersionSqLiteStatement = null;
	}
	
	/**
	 * Saves response of Get Scoring group to database
	 * @param db
	 * @param scoringGetResponse
	 */
	public void insertScoringGroupResponse(SQLiteDatabase db, ScoringGetResponse scoringGetResponse) {
		// Writes only the scoring groups and the rows below them. survey_version rows are written
		// separately by insertSurveyVersionsUsedForRequest.
		for(SurveyVersion surveyVersion : scoringGetResponse.getSurveyVersions()){
			insertScoringGroup(db, surveyVersion.getScoringGroups(), surveyVersion.getSurveyVersionID());
		}
	}
	
	/**
	 * Insert survey versions used for a scoring request to the database.
	 */
	public void insertSurveyVersionsUsedForRequest(List<SurveyVersion> surveysVersions){
		// Each survey version is inserted in its own transaction, so rows already written stay
		// committed if a later insert fails.
		SQLiteDatabase db = getWritableDatabase();
		
		for(SurveyVersion surveyVersion : surveysVersions) {
			insertSurveyVersion(db, surveyVersion);
		}
	}
	/**
	 * Insert into Survey Version Table
	 * @param db
	 * @param surveyVersion
	 */
	private void insertSurveyVersion(SQLiteDatabase db, SurveyVersion surveyVersion) {
		// Compiled once against the database passed on first use, then reused until close clears
		// it.
		if (mSurveyVersionSqLiteStatement == null) {
			mSurveyVersionSqLiteStatement = db.compileStatement(SURVEY_VERSION_TABLE_INSERT);
		}
		
		try {
			db.beginTransaction();
			mSurveyVersionSqLiteStatement.bindString(1, surveyVersion.getSurveyVersionID());
			mSurveyVersionSqLiteStatement.bindLong(2, surveyVersion.getPrintingEnabled());
			
			mSurveyVersionSqLiteStatement.execute();
			// Bindings are cleared only after a successful execute. If execute throws,
			// setTransactionSuccessful is skipped and endTransaction rolls the insert back.
			mSurveyVersionSqLiteStatement.clearBindings();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
	}
	/**
	 * Insert into Scoring Group Table
	 * @param db
	 * @param scoringGroups
	 * @param surveyVersionId
	 */
	private void insertScoringGroup(SQLiteDatabase db, Collection<ScoringGroup> scoringGroups, String surveyVersionId) {
		if (mScoringGroupSqLiteStatement == null) {
			mScoringGroupSqLiteStatement = db.compileStatement(SCORING_GROUP_TABLE_INSERT);
		}
		
		try {
			db.beginTransaction();
			
			// All groups of one survey version commit or roll back together. An empty collection
			// commits nothing, and the score value loop below then has nothing to do.
			for (ScoringGroup sg : scoringGroups) {
				mScoringGroupSqLiteStatement.bindString(1, sg.getScoringGroupID());
				mScoringGroupSqLiteStatement.bindString(2, sg.getCaption());
				mScoringGroupSqLiteStatement.bindString(3, sg.getCreatedDate());
				mScoringGroupSqLiteStatement.bindLong(4, sg.getIsPPI());
				// This is the survey_version_id that getScoringGroupForSurvey later filters on.
				mScoringGroupSqLiteStatement.bindString(5, surveyVersionId);
				
				mScoringGroupSqLiteStatement.execute();
				mScoringGroupSqLiteStatement.clearBindings();
			}
			
			db.setTransactionSuccessful();
			
		} finally {
			db.endTransaction();
		}
		
		// Score values are inserted once the group transaction has committed, in their own
		// transactions. A failed group insert throws before them, so they are not stored.
		for (ScoringGroup sg : scoringGroups) {
			insertScoringValues(db, sg.getScoreValues(), sg.getScoringGroupID());
		}
		
	}
	
	/**
	 * Insert into Score Value Table
	 * @param db
	 * @param scoreValues
	 * @param sGroupID
	 */
	private void insertScoringValues(SQLiteDatabase db, List<ScoreValue> scoreValues, String sGroupID) {
		
		if (mScoreValuesSqLiteStatement == null) {
			mScoreValuesSqLiteStatement = db.compileStatement(SCORE_VALUE_TABLE_INSERT);
		}
		
		try {
			db.beginTransaction();
			
			for (ScoreValue sv : scoreValues) {
				mScoreValuesSqLiteStatement.bindString(1, sv.getScoringValueID());
				mScoreValuesSqLiteStatement.bindLong(2, sv.getValue());
				mScoreValuesSqLiteStatement.bindString(3, sGroupID);
				// The option id comes from the nested Option. A score value without an option
				// fails at this line, which rolls back all values of this group.
				mScoreValuesSqLiteStatement.bindString(4, sv.getOption().getOptionID());

				mScoreValuesSqLiteStatement.execute();
				mScoreValuesSqLiteStatement.clearBindings();
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// Options are written one by one after the values commit, each together with its question,
		// so an option shared by several values is inserted once per value.
		for (ScoreValue sv : scoreValues) {
			insertOption(db, sv.getOption());
		}
		
	}

	/**
	 * Insert into Option Table
	 * @param db
	 * @param option
	 */
	private void insertOption(SQLiteDatabase db, Option option) {
		if (mOptionSqLiteStatement == null) {
			mOptionSqLiteStatement = db.compileStatement(OPTION_TABLE_INSERT);
		}
		
		try {
			db.beginTransaction();
			mOptionSqLiteStatement.bindString(1, option.getOptionID());
			mOptionSqLiteStatement.bindString(2, option.getName());
			// Only the question's id is stored on the option row; insertQuestion below writes the
			// full question row.
			mOptionSqLiteStatement.bindString(3, option.getQuestion().getQuestionID());
			
			mOptionSqLiteStatement.execute();
			mOptionSqLiteStatement.clearBindings();
			
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
		
		// The question is inserted after the option's transaction has committed.
		insertQuestion(db, option.getQuestion());
		
	}
	
	/**
	 * Insert into Question Table
	 * @param db
	 * @param question
	 */
	private void insertQuestion(SQLiteDatabase db, Question question) {
		if (mQuestionSqLiteStatement == null) {
			mQuestionSqLiteStatement = db.compileStatement(QUESTION_TABLE_INSERT);
		}
		
		try {
			db.beginTransaction();
			// Position and section position are bound as longs, and the DAO reads them back with
			// getInt.
			mQuestionSqLiteStatement.bindString(1, question.getQuestionID());
			mQuestionSqLiteStatement.bindLong(2, question.getPosition());
			mQuestionSqLiteStatement.bindLong(3, question.getSectionPosition());
			mQuestionSqLiteStatement.bindString(4, question.getQuestionName());
			
			mQuestionSqLiteStatement.execute();
			mQuestionSqLiteStatement.clearBindings();
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	

}
