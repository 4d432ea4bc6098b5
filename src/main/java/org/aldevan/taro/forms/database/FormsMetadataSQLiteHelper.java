/*
 * Manages the SQLCipher database for forms metadata, which holds a question table and a
 * survey_version table, both created through DatabaseUpgrade.FormsMetaData. A wrapping context
 * sends the database file to the location DatabaseUtils.getTaroDatabasePath gives. When the stored
 * version differs, an older version 1 runs a known migration, any other older version drops and
 * recreates both tables, and a newer stored version rebuilds each table through the inherited
 * downgrade. Inserts reuse compiled statements that are created on first use and cleared by
 * close(), so they get compiled again against the next database that is opened.
 */
package org.aldevan.taro.forms.database;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.forms.database.contracts.FormsMetadataContract;
import org.aldevan.taro.forms.model.response.Question;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

public class FormsMetadataSQLiteHelper extends TaroSQLiteOpenHelper {

    public static final String DATABASE_NAME = "forms_metadata.db";

    /**
     * Raising this makes onUpgrade run with the stored version as oldVersion, and its switch has a
     * migration only for 1.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * The spaces on both sides let a table name be appended directly.
     */
    private static final String DROP_TABLE_IF_EXISTS = " DROP TABLE IF EXISTS ";

    /**
     * The bind indexes in insertQuestionMetadata follow this column order, so position is 3 and
     * section_position is 4. That is the reverse of the order in the QuestionMetadata constructor.
     */
    private static final String QUESTION_TABLE_INSERT = "INSERT INTO question"
            + "("
            + "form_version_id, "
            + "question_id, "
            + "position, "
            + "section_position, "
            + "name, "
            + "print, "
            + "validation, "
            + "validationFlags, "
            + "cascadingSelectId"
            + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);";

    private static final String SURVEY_VERSION_TABLE_INSERT = "INSERT INTO survey_version"
            + "("
            + "survey_version_id"
            + ")VALUES(?);";


    private static final String TAG = FormsMetadataSQLiteHelper.class.getSimpleName();

    /**
     * Null until the first insert, and reset by close().
     */
    private SQLiteStatement mSurveyVersionInsertSqLiteStatement;

    private SQLiteStatement mQuestionInsertSqLiteStatement;

    public FormsMetadataSQLiteHelper(Context context) {
        // Overrides getDatabasePath so the file lives at the path DatabaseUtils builds, not the
        // one the wrapped context would give.
        super(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(DatabaseUtils.getTaroDatabasePath(context, name));
            }
        }, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs on a fresh database, and recreateDatabase also calls it after dropping the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DatabaseUpgrade.FormsMetaData.createQuestionTable(sqLiteDatabase);
        DatabaseUpgrade.FormsMetaData.createSurveyVersionTable(sqLiteDatabase);
    }

    /**
     * Both table rebuilds and the version change run in one transaction. Each table goes to the
     * inherited downgrade together with a creator and the full column list from its contract
     * class. On either caught exception the error is logged and rethrown as TaroException; because
     * setTransactionSuccessful was never reached, endTransaction then rolls everything back.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrading database from version "
                + oldVersion + " to " + newVersion);

        try {
            sqLiteDatabase.beginTransaction();

            downgrade(sqLiteDatabase,
                    new TableCreator() {
                        @Override
                        public void create(SQLiteDatabase sqLiteDatabase) {
                            DatabaseUpgrade.FormsMetaData.createQuestionTable(sqLiteDatabase);
                        }
                    },
                    "question",
                    TaroWorksModelContractUtils.allColumnsFromContractAsArray(FormsMetadataContract.QuestionColumns.class));

            downgrade(sqLiteDatabase,
                    new TableCreator() {
                        @Override
                        public void create(SQLiteDatabase sqLiteDatabase) {
                            DatabaseUpgrade.FormsMetaData.createSurveyVersionTable(sqLiteDatabase);
                        }
                    },
                    "survey_version",
                    TaroWorksModelContractUtils.allColumnsFromContractAsArray(FormsMetadataContract.SurveyVersionColumns.class));

            // The version is set inside the transaction so that it rolls back together with the
            // table changes.
            sqLiteDatabase.setVersion(newVersion);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (IllegalAccessException illegalAccessException) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + illegalAccessException.getMessage());
            throw new TaroException(illegalAccessException);
        } catch (SQLException sqlException) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + sqlException.getMessage());
            throw new TaroException(sqlException);
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.endTransaction();
            }
        }

        Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade finished.");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Taro.getInstance().getTaroLogger()
                .logAction(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Equal versions fall through both branches and nothing happens.
        if (newVersion > oldVersion) {
            boolean upgradeSuccessful = true;

            sqLiteDatabase.beginTransaction();

            // Only the step from version 1 is known. Any other old version drops both tables
            // and creates them anew instead.
            switch (oldVersion) {
                case 1:
                    // On false the transaction ends without being marked successful, so the
                    // partial migration is rolled back.
                    upgradeSuccessful = DatabaseUpgrade.upgradeFormsMetadataDatabaseToVersion2(sqLiteDatabase);
                    break;
                default:
                    Taro.getInstance().getTaroLogger().logAction(TAG, "Unknown version "
                            + oldVersion + ". Creating new database.");

                    // This throws away all stored metadata. upgradeSuccessful stays true, so the
                    // drop and the recreation are committed.
                    recreateDatabase(sqLiteDatabase);
                    break;
            }

            if (upgradeSuccessful) {
                sqLiteDatabase.setTransactionSuccessful();

                Taro.getInstance()
                        .getTaroLogger()
                        .logAction(TAG, "Upgrading database completed with success.");
            } else {
                Taro
                        .getInstance()
                        .getTaroLogger()
                        .logAction(TAG, "Upgrading database from version "
                                + oldVersion + " to " + newVersion + " failed.");
            }

            // Commits only if setTransactionSuccessful ran above; otherwise the changes are rolled
            // back.
            sqLiteDatabase.endTransaction();
        } else if (newVersion < oldVersion) {
            // A newer stored version goes to the same rebuild path as onDowngrade.
            onDowngrade(sqLiteDatabase, oldVersion, newVersion);
        }
    }

    /**
     * After the database closes, the cached statements belong to a closed connection. Setting them
     * to null forces a fresh compile on the next insert.
     */
    @Override
    public synchronized void close() {
        super.close();

        mSurveyVersionInsertSqLiteStatement = null;
        mQuestionInsertSqLiteStatement = null;
    }

    /**
     * Everything runs inside the caller's transaction, so a failure here rolls back along with the
     * upgrade.
     */
    private void recreateDatabase(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DROP_TABLE_IF_EXISTS + "question");
        sqLiteDatabase.execSQL(DROP_TABLE_IF_EXISTS + "survey_version");
        onCreate(sqLiteDatabase);
    }

    /**
     * Inserts one question row in its own transaction, using a statement compiled on the first
     * call and reused after that. Calling this in a loop, as saveFormsMetadata does, commits row
     * by row rather than as one batch.
     */
    public void insertQuestionMetadata(String surveyVersionId, Question question) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        if (mQuestionInsertSqLiteStatement == null) {
            mQuestionInsertSqLiteStatement = sqLiteDatabase.compileStatement(QUESTION_TABLE_INSERT);
        }

        try {
            sqLiteDatabase.beginTransaction();
            mQuestionInsertSqLiteStatement.bindString(1, surveyVersionId);
            mQuestionInsertSqLiteStatement.bindString(2, question.getQuestionID());
            mQuestionInsertSqLiteStatement.bindLong(3, question.getPosition());
            mQuestionInsertSqLiteStatement.bindLong(4, question.getSectionPosition());
            mQuestionInsertSqLiteStatement.bindString(5, question.getQuestionName());
            // print is stored as an integer; getSurveyVersionMetadata later reads any value above
            // 0 as true.
            mQuestionInsertSqLiteStatement.bindLong(6, question.getPrint());

            // Validation, flags and the cascading-select id stay unbound when null, so they are
            // stored as NULL.
            if(question.getValidation() != null) {
                mQuestionInsertSqLiteStatement.bindString(7, question.getValidation());
            }
            if(question.getValidationFlags() != null) {
                mQuestionInsertSqLiteStatement.bindString(8, question.getValidationFlags());
            }


            if(question.getCascadingSelectId() != null) {
                mQuestionInsertSqLiteStatement.bindString(9, question.getCascadingSelectId());
            }

            mQuestionInsertSqLiteStatement.execute();
            // Clearing matters because the optional columns are left unbound when null. Without
            // it, the previous question's validation, flags or select id would be written into
            // this row.
            mQuestionInsertSqLiteStatement.clearBindings();
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Adds one survey_version row in its own transaction, using a compiled statement cached the
     * same way as the question insert.
     */
    public void insertSurveyVersion(String surveyVersionId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        if (mSurveyVersionInsertSqLiteStatement == null) {
            mSurveyVersionInsertSqLiteStatement = sqLiteDatabase.compileStatement(SURVEY_VERSION_TABLE_INSERT);
        }

        try {
            sqLiteDatabase.beginTransaction();
            mSurveyVersionInsertSqLiteStatement.bindString(1, surveyVersionId);
            mSurveyVersionInsertSqLiteStatement.execute();
            mSurveyVersionInsertSqLiteStatement.clearBindings();
            sqLiteDatabase.setTransactionSuccessful();

        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

}
