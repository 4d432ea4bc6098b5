/*
 * Creates and migrates the app's SQLCipher-encrypted SQLite schemas. Static create methods build
 * each table and view from scratch. The upgradeToVersionN methods move the main database forward
 * one version at a time, from 4 to 11, and a separate method takes the forms metadata database to
 * version 2. SQL is built either by joining the shared keyword and type constants with table and
 * column names, or through QueryBuilder. Each upgrade runs its statements in order, calls
 * setVersion only after they all succeed, and reports the outcome as a boolean instead of
 * throwing. Later upgrades depend on the tables, names and columns that earlier ones leave, so
 * they only work when applied in ascending order.
 */
package org.aldevan.taro.databases;

import android.content.ContentValues;
import android.util.Log;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.aldevan.taro.model.FieldType;
import org.syterio.taro.commons.database.QueryBuilder;

public final class DatabaseUpgrade {
    /**
     * Log tag used for every warning and error this class writes; it holds the fully qualified
     * class name.
     */
    private static final String TAG = DatabaseUpgrade.class.getName();

    /**
     * These keyword fragments carry their own leading and trailing spaces, so they can be joined
     * straight to names without separators; the doubled spaces this produces are ignored by
     * SQLite.
     */
    private static final String ALTER_TABLE = " ALTER TABLE ";
    private static final String ADD_COLUMN = " ADD COLUMN ";
    private static final String ON_CONFLICT_REPLACE = " ON CONFLICT REPLACE ";
    private static final String UNIQUE = " UNIQUE ";
    public static final String FROM = " FROM ";
    public static final String AS_SELECT = " AS SELECT ";
    public static final String QUESTION_TABLE_NAME = "question";
    public static final String SURVEY_VERSION_TABLE_NAME = "survey_version";
    public static final String SCORING_GROUP_TABLE_NAME = "scoring_group";
    public static final String OPTION_TABLE_NAME = "option";
    public static final String SUBMISSION_TABLE_NAME = "submission";
    public static final String RANK_PERFORMANCE_TABLE_NAME = "rank";
    public static final String SCORE_VALUE_TABLE_NAME = "score_value";
    public static final String TARO_LOGS_TABLE_NAME = "taro_logs";
    private static final String JOB_TEMPLATES_TABLE_NAME = "job_templates";
    private static final String TASK_TEMPLATES_TABLE_NAME = "task_templates";
    private static final String FIELD_TYPE_TABLE_NAME = "field_type";
    /**
     * Name of field_info before version 10; the version 10 upgrade reads it only as the source of
     * its rename.
     */
    private static final String FIELD_INFO_TABLE_NAME_PRIOR_TO_V10 = "fields_labels";
    private static final String FIELD_INFO_TABLE_NAME = "field_info";
    /**
     * View that pairs each field_info row with the text of its field type.
     */
    private static final String FIELD_INFO_VIEW = "field_info_view";
    /**
     * Name of hierarchy_level before version 9. Version 6 still adds a column under this name, and
     * version 9 renames the table away and reuses the name for a view over hierarchy_level and
     * hierarchy_info.
     */
    private static final String HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9 = "hierarchy";
    private static final String HIERARCHY_LEVEL_TABLE_NAME = "hierarchy_level";
    private static final String JOB_ACTIVITY_TABLE_NAME = "job_activity";
    private static final String JOB_ACTIVITY_INSTANCES_TABLE_NAME = "job_activity_instances";
    private static final String TASK_ACTIVITY_TABLE_NAME = "task_activity";
    private static final String MAPPING_TABLE_NAME = "mapping";
    public static final String INDICATOR_PERFORMANCE_TABLE_NAME = "indicator";
    public static final String TARGET_PERFORMANCE_TABLE_NAME = "target";
    private static final String ON_DELETE_CASCADE = " ON DELETE CASCADE ";
    private static final String ON_UPDATE_CASCADE = " ON UPDATE CASCADE ";
    private static final String REFERENCES = " REFERENCES ";
    /**
     * SQLite gives integer affinity to any declared type containing INT, so values in columns
     * declared with this type are stored as integers.
     */
    private static final String UNSIGNED_BIG_INT_NOT_NULL = " unsigned big int not null ";
    private static final String FOREIGN_KEY = " FOREIGN KEY ";
    /**
     * AUTOINCREMENT stops SQLite from handing out the _id of a deleted row again.
     */
    private static final String PRIMARY_KEY_AUTOINCREMENT = " integer primary key autoincrement ";
    private static final String TEXT = " text ";
    private static final String DATE_TIME = " datetime ";
    private static final String CREATE_TABLE = " CREATE TABLE ";
    private static final String CREATE_VIEW = "CREATE VIEW ";
    /**
     * Pattern with one %s for the view name; the view rebuild methods run it first so the
     * following CREATE VIEW does not fail on an existing name.
     */
    private static final String DROP_VIEW_IF_EXISTS = "DROP VIEW IF EXISTS %s ;";
    private static final String TEXT_NOT_NULL_STRING = " text not null ";
    private static final String INT = " int ";
    private static final String INT_NOT_NULL = " int not null";
    public static final String WHERE = " WHERE ";
    public static final String EQUALS = " = ";
    /**
     * Message prefix for every failed upgrade and for a duplicate column that addColumn tolerates.
     */
    public static final String ERROR_EXECUTING_SQL = "Error executing SQL: ";
    private static final String MEDIA_RESOURCES_TABLE_NAME = "media_resources";

    /**
     * All members are static, so instances are never needed.
     */
    private DatabaseUpgrade() {
    }

    /**
     * Creates job_activity_instances and adds the geolocation and visible_name columns. Every
     * upgradeToVersionN follows one pattern: run the steps in order, then setVersion. An
     * SQLiteException from any step is logged and false is returned, with the version left as it
     * was. No transaction is opened here, so steps that finished before a failure stay applied
     * unless the caller wraps the call in one. On a second run addColumn tolerates columns that
     * already exist, but a CREATE TABLE step fails if its table is already there.
     */
    public static boolean upgradeToVersion4(SQLiteDatabase db) {
        Log.w(TAG, "Upgrading database to version 4.");
        boolean result = false;

        try {
            //Create job_activity_instances table
            createJobActivityInstancesTable(db);
            //Add some new columns to job_activity table
            addColumn(db, JOB_ACTIVITY_TABLE_NAME, "start_geolocation");
            addColumn(db, JOB_ACTIVITY_TABLE_NAME, "stop_geolocation");
            addColumn(db, JOB_ACTIVITY_TABLE_NAME, "visible_name");
            //Adding start_geolocation column in task_activity table
            addColumn(db, TASK_ACTIVITY_TABLE_NAME, "start_geolocation");

            result = true;
            db.setVersion(4);
        } catch (SQLiteException e) {
            Log.e(TAG, ERROR_EXECUTING_SQL, e);
        }
        return result;
    }

    /**
     * Only adds task_activity.stop_geolocation as a text column with no default, so existing rows
     * read NULL.
     */
    public static boolean upgradeToVersion5(SQLiteDatabase db) {
        Log.w(TAG, "Upgrading database to version 5.");
        boolean result = false;

        try {
            //Adding new stop_geolocation column in task_activity table
            addColumn(db, TASK_ACTIVITY_TABLE_NAME, "stop_geolocation");

            result = true;
            db.setVersion(5);

        } catch (SQLiteException e) {
            Log.e(TAG, ERROR_EXECUTING_SQL, e);
        }
        return result;
    }

    /**
     * Adds detail_fields to the table still named hierarchy, because the rename to hierarchy_level
     * happens only in version 9. The DEFAULT '' makes existing rows read an empty string instead
     * of NULL.
     */
    public static boolean upgradeToVersion6(SQLiteDatabase db) {
        Log.w(TAG, "Upgrading database to version 6.");
        boolean result = false;

        try {
            //Adding new detail_fields column in hierarchy table
            addColumn(db, HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9, "detail_fields", TEXT + "DEFAULT ''");

            result = true;
            db.setVersion(6);
        } catch (SQLiteException e) {
            Log.e(TAG, ERROR_EXECUTING_SQL, e);
        }
        return result;
    }

    /**
     * Adds task_templates.instructions as text with no default, so existing templates read NULL.
     */
    public static boolean upgradeToVersion7(SQLiteDatabase db) {
        Log.w(TAG, "Upgrading database to version 7.");
        boolean result = false;

        try {
            //Adding new instructions column in task_templates table
            addColumn(db, TASK_TEMPLATES_TABLE_NAME, "instructions");

            result = true;
            db.setVersion(7);
        } catch (SQLiteException e) {
            Log.e(TAG, ERROR_EXECUTING_SQL, e);
        }
        return result;
    }

    public static boolean upgradeToVersion8(SQLiteDatabase db) {
        Log.w(TAG, "Upgrading database to version 8.");
        boolean result = false;

        try {
            //Add new task_template_type column in task_activity table
            addColumn(db, TASK_ACTIVITY_TABLE_NAME, "task_template_type");
            // The column must exist before this copy fills it. The copy runs UPDATE task_activity
            // SET task_template_type = (SELECT type FROM task_templates WHERE id =
            // task_activity.task_template_id). An activity whose task_template_id is 't1'
            // therefore gets the type of the template with id 't1', and an activity with no
            // matching template gets NULL.
            copyColumnsBetweenTables(db, TASK_TEMPLATES_TABLE_NAME, "type", "id", TASK_ACTIVITY_TABLE_NAME, "task_template_type", "task_template_id");

            result = true;
            db.setVersion(8);
        } catch (SQLiteException e) {
            Log.e(TAG, ERROR_EXECUTING_SQL, e);
        }
        return result;
    }

    /**
     * Splits hierarchy data into levels plus one hierarchy_info row per job, then puts a joined
     * view back under the old name. The rename has to come first: it frees the name hierarchy for
     * the view created last, and every later step addresses hierarchy_level. hierarchy_info_id is
     * NOT NULL, and SQLite adds such a column only when it has a non-null default, which is why
     * the default of 0 is given.
     */
    public static boolean upgradeToVersion9(SQLiteDatabase db) {
        Log.w(TAG, "Upgrading database to version 9.");
        boolean result = false;

        // The insert reads only rows with a NULL parent, so the update that turns empty parents
        // into NULL must run before it. Each root produces a (job_id, 0) row, and UNIQUE(job_id,
        // position) ON CONFLICT REPLACE keeps only the last of these per job, under a new _id. The
        // copy then gives every level of a job, root or not, that row's _id. For a job with no
        // root level no row exists, the subquery yields NULL, and the NOT NULL column makes the
        // update fail.
        try {
            //Rename hierarchy table to hierarchy_level
            QueryBuilder.begin(db).renameTable(HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9).to(HIERARCHY_LEVEL_TABLE_NAME).end();
            // Add hierarchy_info_id to hierarchy_level table
            QueryBuilder.begin(db).alter().table(HIERARCHY_LEVEL_TABLE_NAME).addColumn("hierarchy_info_id", TEXT_NOT_NULL_STRING).defaultValue(0).end();
            // Create hierarchy info table
            createHierarchyInfoTable(db);
            // Roots saved with an empty parent are roots too, as HierarchyDao reads them
            db.execSQL("UPDATE " + HIERARCHY_LEVEL_TABLE_NAME + " SET parent = NULL WHERE parent = ''");
            // Insert a hierarchy info record at position 0 for each top-level hierarchy
            QueryBuilder.begin(db).insertInto("hierarchy_info").columnsForInsert("job_id", "position").select().columnsForSelect("job_id", "0").from(HIERARCHY_LEVEL_TABLE_NAME).where().column("parent").isNull().end();
            // Update each hierarchy_level record to set a hierarchyInfoId
            copyColumnsBetweenTables(db, "hierarchy_info", "_id", "job_id", HIERARCHY_LEVEL_TABLE_NAME, "hierarchy_info_id", "job_id");
            // Create hierarchy view
            createHierarchyViewTableForVersion9(db);

            result = true;
            db.setVersion(9);
        } catch (SQLiteException e) {
            Log.e(TAG, ERROR_EXECUTING_SQL, e);
        }
        return result;
    }

    /**
     * Order matters inside this upgrade. record_filters must exist before the hierarchy view is
     * rebuilt to select it. The rename must come before field_type is added to field_info. The
     * field_type table is created and filled before field_info_view joins on it. The form_version
     * and form_title columns go to both task_templates and task_activity and stay nullable.
     */
    public static boolean upgradeToVersion10(SQLiteDatabase db) {
        Log.w(TAG, "Upgrading database to version 10.");
        boolean result = false;

        try {
            // Add form_version to task_templates
            QueryBuilder.begin(db).alter().table(TASK_TEMPLATES_TABLE_NAME).addColumn("form_version", INT).end();
            // Add form_title to task_templates
            QueryBuilder.begin(db).alter().table(TASK_TEMPLATES_TABLE_NAME).addColumn("form_title", TEXT).end();
            // Add form_version to task_activity
            QueryBuilder.begin(db).alter().table(TASK_ACTIVITY_TABLE_NAME).addColumn("form_version", INT).end();
            // Add form_title to task_activity
            QueryBuilder.begin(db).alter().table(TASK_ACTIVITY_TABLE_NAME).addColumn("form_title", TEXT).end();
            // Rename fields_labels to field_info
            QueryBuilder.begin(db).renameTable(FIELD_INFO_TABLE_NAME_PRIOR_TO_V10).to(FIELD_INFO_TABLE_NAME).end();
            // Add field_type to field_info
            QueryBuilder.begin(db).alter().table(FIELD_INFO_TABLE_NAME).addColumn("field_type", INT).end();
            // Add record_filters to hierarchy_level
            QueryBuilder.begin(db).alter().table(HIERARCHY_LEVEL_TABLE_NAME).addColumn("record_filters", TEXT).end();
            // Update hierarchy view table
            createHierarchyViewTableForVersion10(db);
            // Create and fill field_type
            createAndFillFieldTypeTable(db);
            // Create field_info_view
            createFieldInfoViewTable(db);

            result = true;
            db.setVersion(10);
        } catch (SQLiteException e) {
            Log.e(TAG, ERROR_EXECUTING_SQL, e);
        }
        return result;
    }
    
    /**
     * allow_multiple_records is added before the view is rebuilt because the version 11 view
     * selects it; the sync_time column does not depend on either step.
     */
    public static boolean upgradeToVersion11(SQLiteDatabase db) {
        Log.w(TAG, "Upgrading database to version 11.");
        boolean result = false;

        try {
            // Add allow_multiple_records to hierarchy_level
            QueryBuilder.begin(db).alter().table(HIERARCHY_LEVEL_TABLE_NAME).addColumn("allow_multiple_records", INT).end();
            // Update hierarchy view table
            createHierarchyViewTableForVersion11(db);
            // Add sync_time to job_activity table
            QueryBuilder.begin(db).alter().table(JOB_ACTIVITY_TABLE_NAME).addColumn("sync_time", DATE_TIME).end();

            result = true;
            db.setVersion(11);
        } catch (SQLiteException e) {
            Log.e(TAG, ERROR_EXECUTING_SQL, e);
        }
        return result;
    }

    //Upgrade FormsMetaData database here

    public static boolean upgradeFormsMetadataDatabaseToVersion2(SQLiteDatabase db) {
        // Works on the forms metadata database, which has its own version counter, here raised to
        // 2. It adds question.cascadingSelectId, which FormsMetaData.createQuestionTable already
        // includes for new databases.
        Log.w(TAG, "Upgrading database to version 2.");
        boolean result = false;

        try {
            // Add cascadingSelectId to question
            QueryBuilder.begin(db).alter().table(QUESTION_TABLE_NAME).addColumn("cascadingSelectId", TEXT).end();

            result = true;
            db.setVersion(2);
        } catch (SQLiteException e) {
            Log.e(TAG, ERROR_EXECUTING_SQL, e);
        }
        return result;
    }

    /**
     * Shorthand that adds a text column with no default.
     */
    public static void addColumn(SQLiteDatabase db, String tableName, String columnName) {
        addColumn(db, tableName, columnName, TEXT);
    }

    /**
     * Runs ALTER TABLE ... ADD COLUMN with columnType placed verbatim, so it may carry extra
     * clauses such as DEFAULT ''. For example, (job_activity, visible_name) with the text type
     * runs ALTER TABLE job_activity ADD COLUMN visible_name text. A column that already exists is
     * logged and skipped; any other SQLException reaches the caller.
     */
    public static void addColumn(SQLiteDatabase db, String tableName, String columnName, String columnType) {
        try {
            db.execSQL(ALTER_TABLE + tableName + ADD_COLUMN + columnName + " " + columnType + ";");
        } catch (SQLException e) {
            // The duplicate case is recognised only from the wording of SQLite's error message.
            if (e.getMessage().contains("duplicate column name")) {
                Log.e(TAG, ERROR_EXECUTING_SQL, e);
            } else throw e;
        }
    }

    /**
     * Sets toColumn in every row of toTable from a correlated scalar subquery on fromTable,
     * matching fromIdColumn against that row's toIdColumn. Rows with no match get NULL, and when
     * several fromTable rows match, SQLite uses the first one it finds. All names are formatted
     * straight into the SQL, so only fixed identifiers may be passed.
     */
    private static void copyColumnsBetweenTables(SQLiteDatabase db, String fromTable, String fromColumn, String fromIdColumn, String toTable, String toColumn, String toIdColumn) {
        db.execSQL(String.format("UPDATE %s SET %s = (SELECT %s FROM %s WHERE %s = %s.%s);", toTable, toColumn, fromColumn, fromTable, fromIdColumn, toTable, toIdColumn));
    }

    /**
     * UNIQUE(id) ON CONFLICT REPLACE means an insert with an existing id deletes the old row and
     * stores the new one under a fresh _id instead of failing.
     */
    public static void createJobTemplatesTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + JOB_TEMPLATES_TABLE_NAME + " ("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ", "
                + "id" + TEXT_NOT_NULL_STRING
                + ", "
                + "name" + TEXT
                + ", "
                + "instructions" + TEXT
                + ", "
                + "status" + TEXT_NOT_NULL_STRING
                + ", "
                + UNIQUE + "(" + "id" + ") "
                + ON_CONFLICT_REPLACE + ");");
    }

    /**
     * Already contains the columns that versions 7 and 10 add. job_id refers to job_templates.id.
     * The cascade clauses delete or re-key a job's templates along with the job, but SQLite
     * applies them only while foreign key enforcement is on for the connection.
     */
    public static void createTaskTemplatesTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + TASK_TEMPLATES_TABLE_NAME
                + " ( "
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ", "
                + "id" + TEXT_NOT_NULL_STRING
                + ", "
                + "name" + TEXT_NOT_NULL_STRING
                + ", "
                + "type" + TEXT_NOT_NULL_STRING
                + ", "
                + "instructions" + TEXT
                + ", "
                + "form_version" + INT
                + ", "
                + "form_title" + TEXT
                + ", "
                + "form_id" + TEXT
                + ","
                + "position" + INT_NOT_NULL
                + ","
                + "oid" + TEXT
                + ", "
                + "job_id" + TEXT_NOT_NULL_STRING
                + ", "
                + UNIQUE + "(" + "id" + ") "
                + ON_CONFLICT_REPLACE
                + FOREIGN_KEY + "(" + "job_id" + ")" + REFERENCES + JOB_TEMPLATES_TABLE_NAME + "(" + "id" + ") "
                + ON_DELETE_CASCADE
                + ON_UPDATE_CASCADE
                + ");");
    }

    /**
     * New-install form of hierarchy_level, already holding the columns that versions 6, 9, 10 and
     * 11 add. A level is unique per (object_id, object_name, job_id), and a later insert replaces
     * an earlier one. parent stays nullable because version 9 picks out roots as the rows whose
     * parent IS NULL.
     */
    public static void createHierarchyTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + HIERARCHY_LEVEL_TABLE_NAME
                + " ("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ", "
                + "object_id" + TEXT_NOT_NULL_STRING
                + ", "
                + "label" + TEXT_NOT_NULL_STRING
                + ", "
                + "object_name" + TEXT_NOT_NULL_STRING
                + ", "
                + "parent" + TEXT
                + ", "
                + "field" + TEXT
                + ", "
                + "list_fields" + TEXT_NOT_NULL_STRING
                + ", "
                + "job_id" + TEXT_NOT_NULL_STRING
                + ", "
                + "detail_fields" + TEXT
                + ", "
                + "hierarchy_info_id" + TEXT_NOT_NULL_STRING + "DEFAULT " + "0"
                + ", "
                + "record_filters" + TEXT
                + ", "
                + "allow_multiple_records" + INT
                + ", "
                + UNIQUE + "(" + "object_id" + ", " + "object_name" + ", " + "job_id" + ")"
                + ON_CONFLICT_REPLACE
                + FOREIGN_KEY + "(" + "job_id" + ")" + REFERENCES + JOB_TEMPLATES_TABLE_NAME + "(" + "id" + ") "
                + ON_DELETE_CASCADE
                + ON_UPDATE_CASCADE
                + ");");
    }

    /**
     * One row per (job_id, position); a second row for the same pair replaces the first.
     * hierarchy_level.hierarchy_info_id stores the _id of these rows.
     */
    public static void createHierarchyInfoTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + "hierarchy_info"
                + " ("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ", "
                + "job_id" + TEXT_NOT_NULL_STRING
                + ", "
                + "name" + TEXT
                + ", "
                + "position" + INT
                + ", "
                + UNIQUE + "(" + "job_id" + ", " + "position" + ")"
                + ON_CONFLICT_REPLACE
                + FOREIGN_KEY + "(" + "job_id" + ")" + REFERENCES + JOB_TEMPLATES_TABLE_NAME + "(" + "id" + ") "
                + ON_DELETE_CASCADE
                + ON_UPDATE_CASCADE
                + ");");
    }

    /**
     * Creates a view under the old name hierarchy that joins each level to its hierarchy_info row,
     * showing the pre-version-9 columns plus name and position. It drops nothing first, so it
     * relies on the name being free after the version 9 rename. Levels whose hierarchy_info_id
     * matches no _id do not appear in the view.
     */
    public static void createHierarchyViewTableForVersion9(SQLiteDatabase db) {
        db.execSQL(CREATE_VIEW + HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9 + AS_SELECT
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "object_id"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "label"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "object_name"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "parent"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "field"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "list_fields"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "detail_fields"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "job_id"
                + ", "
                + "hierarchy_info" + "." + "name"
                + ", "
                + "hierarchy_info" + "." + "position"
                + FROM + HIERARCHY_LEVEL_TABLE_NAME + ", " + "hierarchy_info" + WHERE
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "hierarchy_info_id"
                + EQUALS
                + "hierarchy_info" + "." + "_id"
                + ";");
    }

    /**
     * Same join as the version 9 view, with record_filters added to the selected columns.
     */
    public static void createHierarchyViewTableForVersion10(SQLiteDatabase db) {
        // SQLite has no ALTER VIEW, so changing the columns means dropping and recreating the
        // view. IF EXISTS lets this step run even when no view exists yet.
        db.execSQL(String.format(DROP_VIEW_IF_EXISTS, HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9));
        db.execSQL(CREATE_VIEW + HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9 + AS_SELECT
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "object_id"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "label"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "object_name"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "parent"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "field"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "list_fields"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "detail_fields"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "job_id"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "record_filters"
                + ", "
                + "hierarchy_info" + "." + "name"
                + ", "
                + "hierarchy_info" + "." + "position"
                + FROM + HIERARCHY_LEVEL_TABLE_NAME + ", " + "hierarchy_info" + WHERE
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "hierarchy_info_id"
                + EQUALS
                + "hierarchy_info" + "." + "_id"
                + ";");
    }
    
    /**
     * Version 11 form of the view: the version 10 columns plus allow_multiple_records, rebuilt by
     * the same drop and create steps.
     */
    public static void createHierarchyViewTableForVersion11(SQLiteDatabase db) {
        db.execSQL(String.format(DROP_VIEW_IF_EXISTS, HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9));
        db.execSQL(CREATE_VIEW + HIERARCHY_LEVEL_TABLE_NAME_PRIOR_TO_V9 + AS_SELECT
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "object_id"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "label"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "object_name"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "parent"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "field"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "list_fields"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "detail_fields"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "job_id"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "record_filters"
                + ", "
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "allow_multiple_records"
                + ", "
                + "hierarchy_info" + "." + "name"
                + ", "
                + "hierarchy_info" + "." + "position"
                + FROM + HIERARCHY_LEVEL_TABLE_NAME + ", " + "hierarchy_info" + WHERE
                + HIERARCHY_LEVEL_TABLE_NAME + "." + "hierarchy_info_id"
                + EQUALS
                + "hierarchy_info" + "." + "_id"
                + ";");
    }

    /**
     * Lists each field_info row with its field type text, joined on field_info.field_type =
     * field_type._id; rows whose field_type matches no field_type row are left out. Nothing is
     * dropped before the CREATE, so calling this when the view already exists fails.
     */
    public static void createFieldInfoViewTable(SQLiteDatabase db) {
        db.execSQL(CREATE_VIEW + FIELD_INFO_VIEW + AS_SELECT
                + FIELD_INFO_TABLE_NAME + "." + "object_name"
                + ", "
                + FIELD_INFO_TABLE_NAME + "." + "label"
                + ", "
                + FIELD_INFO_TABLE_NAME + "." + "field_name"
                + ", "
                + FIELD_TYPE_TABLE_NAME + "." + "field_type"
                + FROM + FIELD_INFO_TABLE_NAME + ", " + FIELD_TYPE_TABLE_NAME + WHERE
                + FIELD_INFO_TABLE_NAME + "." + "field_type"
                + EQUALS
                + FIELD_TYPE_TABLE_NAME + "." + "_id"
                + ";");
    }

    /**
     * Maps an object field to a question for a task template, with task_id referring to
     * task_templates.id and cascading. No uniqueness is declared, so the same mapping can be
     * stored more than once.
     */
    public static void createMappingTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + MAPPING_TABLE_NAME
                + " ("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ", "
                + "object_id" + TEXT_NOT_NULL_STRING
                + ", "
                + "field" + TEXT_NOT_NULL_STRING
                + ", "
                + "question" + TEXT_NOT_NULL_STRING
                + ", "
                + "task_id" + TEXT_NOT_NULL_STRING
                + ", "
                + FOREIGN_KEY + "(" + "task_id" + ")" + REFERENCES + TASK_TEMPLATES_TABLE_NAME + "(" + "id" + ") "
                + ON_DELETE_CASCADE
                + ON_UPDATE_CASCADE
                + ");");
    }

    /**
     * New-install form, already holding the columns that versions 4 and 11 add. Each activity
     * refers to job_templates.id, with cascades on delete and update.
     */
    public static void createJobActivityTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + JOB_ACTIVITY_TABLE_NAME
                + "("
                + "_id integer primary key autoincrement"
                + ", "
                + "job_id" + TEXT_NOT_NULL_STRING
                + ", "
                + "assigned_id" + TEXT_NOT_NULL_STRING
                + ", "
                + "contact_id" + TEXT
                + ", "
                + "creation_date" + DATE_TIME
                + ", "
                + "creation_source" + TEXT
                + ", "
                + "creation_notes" + TEXT
                + ", "
                + "start_date" + DATE_TIME
                + ", "
                + "end_date" + DATE_TIME
                + ", "
                + "status" + TEXT
                + ", "
                + "start_geolocation" + TEXT
                + ", "
                + "stop_geolocation" + TEXT
                + ", "
                + "visible_name" + TEXT
                + ", "
                + "sync_time" + DATE_TIME
                + ", "
                + UNIQUE + "(" + "_id" + ", " + "job_id" + ", " + "assigned_id" + ", " + "contact_id" + ")"
                + ON_CONFLICT_REPLACE
                + FOREIGN_KEY + "(" + "job_id" + ")" + REFERENCES + JOB_TEMPLATES_TABLE_NAME + "(" + "id" + ") "
                + ON_DELETE_CASCADE
                + ON_UPDATE_CASCADE
                + ");");
    }

    /**
     * Already holds the columns that versions 4, 5, 8 and 10 add. There is one activity per
     * (job_activity_id, task_template_id), and a repeat insert replaces the earlier row. It
     * declares two foreign keys, to job_activity._id and task_templates._id, each cascading on
     * delete and update.
     */
    public static void createTaskActivityTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + TASK_ACTIVITY_TABLE_NAME
                + "("
                + "_id integer primary key autoincrement"
                + ", "
                + "job_activity_id" + TEXT_NOT_NULL_STRING
                + ", "
                + "task_template_id" + TEXT_NOT_NULL_STRING
                + ", "
                + "task_template_type" + TEXT
                + ", "
                + "start_date" + DATE_TIME
                + ", "
                + "end_date" + DATE_TIME
                + ", "
                + "submission" + TEXT
                + ", "
                + "form_version" + INT
                + ", "
                + "form_title" + TEXT
                + ", "
                + "start_geolocation" + TEXT
                + ", "
                + "stop_geolocation" + TEXT
                + ", "
                + "form_instance_id" + TEXT
                + ", "
                + UNIQUE + "(" + "job_activity_id" + ", " + "task_template_id" + ")"
                + ON_CONFLICT_REPLACE
                + FOREIGN_KEY + "(" + "job_activity_id" + ")" + REFERENCES + JOB_ACTIVITY_TABLE_NAME + "(" + "_id" + ") "
                + ON_DELETE_CASCADE
                + ON_UPDATE_CASCADE
                + ", "
                + FOREIGN_KEY + "(" + "task_template_id" + ")" + REFERENCES + TASK_TEMPLATES_TABLE_NAME + "(" + "_id" + ") "
                + ON_DELETE_CASCADE
                + ON_UPDATE_CASCADE
                + ");");
    }

    /**
     * field_type holds the _id of a field_type row, which is what field_info_view joins on. There
     * is one row per (object_name, field_name), and a repeat replaces the earlier row.
     */
    public static void createFieldInfoTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + FIELD_INFO_TABLE_NAME
                + "("
                + "_id integer primary key autoincrement"
                + ", "
                + "object_name" + TEXT_NOT_NULL_STRING
                + ", "
                + "field_name" + TEXT_NOT_NULL_STRING
                + ", "
                + "label" + TEXT_NOT_NULL_STRING
                + ", "
                + "field_type" + INT_NOT_NULL
                + ", "
                + UNIQUE + "(" + "object_name" + ", " + "field_name" + ")"
                + ON_CONFLICT_REPLACE
                + ");");
    }

    /**
     * Creates the lookup table and inserts one row per FieldType constant, in declaration order.
     * AUTOINCREMENT numbers a new table from 1, so the first constant gets _id 1, the second _id
     * 2, and so on. A database created after the enum's order changes therefore gives the same
     * constant a different id than one created before.
     */
    public static void createAndFillFieldTypeTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + FIELD_TYPE_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "field_type" + TEXT_NOT_NULL_STRING
                + ");");

        // One ContentValues is reused; each put replaces its single field_type entry before the
        // next insert.
        ContentValues contentValues = new ContentValues();
        for (FieldType fieldType : FieldType.values()) {
            // Stores whatever toString returns for the constant.
            contentValues.put("field_type", fieldType.toString());
            db.insert(FIELD_TYPE_TABLE_NAME, null, contentValues);
        }
    }

    /**
     * Records which hierarchy instances belong to a job. There is one row per (job_id,
     * hierarchy_id, instance_id), and a repeat replaces the earlier row. The version 4 upgrade
     * creates this table.
     */
    public static void createJobActivityInstancesTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + JOB_ACTIVITY_INSTANCES_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "job_id" + TEXT_NOT_NULL_STRING
                + ","
                + "hierarchy_id" + TEXT_NOT_NULL_STRING
                + ","
                + "instance_id" + TEXT_NOT_NULL_STRING
                + ","
                + "object_name" + TEXT_NOT_NULL_STRING
                + ","
                + UNIQUE + "(" + "job_id" + ", " + "hierarchy_id" + ", " + "instance_id" + ")"
                + ON_CONFLICT_REPLACE
                + ");");
    }

    /**
     * One row per (resourceID, task_template_ID), replaced when repeated. Both key columns are
     * nullable, and SQLite treats NULLs as distinct in a UNIQUE constraint, so rows with a NULL in
     * either key column never replace one another.
     */
    public static void createMediaResourcesTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + MEDIA_RESOURCES_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "resourceID" + TEXT
                + ","
                + "resourceVersion" + TEXT
                + ","
                + "resourceTitle" + TEXT
                + ","
                + "resourcePath" + TEXT
                + ","
                + "task_template_ID" + TEXT
                + ","
                + "content_type" + TEXT
                + ","
                + UNIQUE + "(" + "resourceID" + ", " + "task_template_ID" + ")"
                + ON_CONFLICT_REPLACE
                + ");");
    }

    /**
     * No UNIQUE constraint is declared, so every insert adds a row. The file column is the only
     * optional one.
     */
    public static void createTaroLogsTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + TARO_LOGS_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "timestamp" + UNSIGNED_BIG_INT_NOT_NULL
                + ","
                + "class" + TEXT_NOT_NULL_STRING
                + ","
                + "message" + TEXT_NOT_NULL_STRING
                + ","
                + "file" + TEXT
                + ");");
    }

    /**
     * One row per targetName; inserting a targetName that is already present replaces its row.
     */
    public static void createTargetPerformanceTable(SQLiteDatabase db){
        db.execSQL(CREATE_TABLE + TARGET_PERFORMANCE_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "targetName" + TEXT_NOT_NULL_STRING
                + ","
                + "timePeriodEndTime" + TEXT_NOT_NULL_STRING
                + ","
                + "timeFrame" + TEXT_NOT_NULL_STRING
                + ","
                + "rankPosition" + TEXT_NOT_NULL_STRING
                + ","
                + "jobTemplateId" + TEXT
                + ","
                +UNIQUE + "(" + "targetName" + ")"
                + ON_CONFLICT_REPLACE
                + ");");
    }

    /**
     * Creates the table named rank with no uniqueness. createIndicatorRankTable builds the same
     * name with the same columns, so only one of the two can run against a given database; the
     * second fails because the table already exists.
     */
    public static void createTargetRankTable(SQLiteDatabase db){
        db.execSQL(CREATE_TABLE + RANK_PERFORMANCE_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "performanceName" + TEXT_NOT_NULL_STRING
                + ","
                + "contactName" + TEXT_NOT_NULL_STRING
                + ","
                + "targetValue" + TEXT_NOT_NULL_STRING
                + ","
                + "actualValue" + TEXT_NOT_NULL_STRING
                + ","
                + "rankNumber" + TEXT_NOT_NULL_STRING
                + ");");
    }

    /**
     * Same columns and the same targetName replacement rule as the target table, stored under the
     * name indicator.
     */
    public static void createIndicatorPerformanceTable(SQLiteDatabase db){
        db.execSQL(CREATE_TABLE + INDICATOR_PERFORMANCE_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "targetName" + TEXT_NOT_NULL_STRING
                + ","
                + "timePeriodEndTime" + TEXT_NOT_NULL_STRING
                + ","
                + "timeFrame" + TEXT_NOT_NULL_STRING
                + ","
                + "rankPosition" + TEXT_NOT_NULL_STRING
                + ","
                + "jobTemplateId" + TEXT
                + ","
                +UNIQUE + "(" + "targetName" + ")"
                + ON_CONFLICT_REPLACE
                + ");");
    }

    /**
     * Runs the same statement as createTargetRankTable, on the same rank table name.
     */
    public static void createIndicatorRankTable(SQLiteDatabase db){
        db.execSQL(CREATE_TABLE + RANK_PERFORMANCE_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "performanceName" + TEXT_NOT_NULL_STRING
                + ","
                + "contactName" + TEXT_NOT_NULL_STRING
                + ","
                + "targetValue" + TEXT_NOT_NULL_STRING
                + ","
                + "actualValue" + TEXT_NOT_NULL_STRING
                + ","
                + "rankNumber" + TEXT_NOT_NULL_STRING
                + ");");
    }

    /**
     * Links a task activity to a submission id, both stored as text; the only constraints are NOT
     * NULL.
     */
    public static void createSubmissionTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + SUBMISSION_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "task_activity_id" + TEXT_NOT_NULL_STRING
                + ","
                + "submission_id" + TEXT_NOT_NULL_STRING
                + ");");
    }

    /**
     * Question table of the main schema. The name column has no declared type, so SQLite gives it
     * no type affinity and stores each value as it is given.
     */
    public static void createQuestionTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + QUESTION_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "question_id" + TEXT_NOT_NULL_STRING
                + ","
                + "position" + INT_NOT_NULL
                + ","
                + "section_position" + INT_NOT_NULL
                + ","
                + "name"
                + ");");
    }

    /**
     * Each option refers to its question through the question_id text. As in the question table,
     * name has no declared type.
     */
    public static void createOptionTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + OPTION_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "option_id" + TEXT_NOT_NULL_STRING
                + ","
                + "name"
                + ","
                + "question_id" + TEXT_NOT_NULL_STRING
                + ");");
    }

    /**
     * Each score value ties an option to a scoring group. value must be an integer, and all the
     * ids are text.
     */
    public static void createScoreValueTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + SCORE_VALUE_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "s_value_id" + TEXT_NOT_NULL_STRING
                + ","
                + "value" + INT_NOT_NULL
                + ","
                + "s_group_id" + TEXT_NOT_NULL_STRING
                + ","
                + "option_id" + TEXT_NOT_NULL_STRING
                + ");");
    }

    /**
     * is_PPI must be supplied as an int on every insert. Each group refers to its survey version
     * by a text id.
     */
    public static void createScoringGroupTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + SCORING_GROUP_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "s_group_id" + TEXT_NOT_NULL_STRING
                + ","
                + "caption" + TEXT
                + ","
                + "created_date" + DATE_TIME
                + ","
                + "is_PPI" + INT_NOT_NULL
                + ","
                + "survey_version_id" + TEXT_NOT_NULL_STRING
                + ");");
    }

    /**
     * Survey version table of the main schema; a repeated id replaces the earlier row.
     */
    public static void createSurveyVersionTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE + SURVEY_VERSION_TABLE_NAME
                + "("
                + "_id" + PRIMARY_KEY_AUTOINCREMENT
                + ","
                + "id" + TEXT_NOT_NULL_STRING
                + ","
                + "printing_enabled" + INT
                + ","
                + UNIQUE + "(" + "id" + ")"
                + ON_CONFLICT_REPLACE
                + ");");
    }

    /**
     * Create methods for the forms metadata database. They reuse the outer class's table names but
     * define different columns, so the caller must choose the set that matches the database it has
     * open.
     */
    public static class FormsMetaData {

        /**
         * New form of the metadata question table, already including cascadingSelectId from the
         * version 2 upgrade. A question is unique per (form_version_id, question_id), and a repeat
         * replaces the earlier row.
         */
        public static void createQuestionTable(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE + QUESTION_TABLE_NAME
                    + "("
                    + "_id" + PRIMARY_KEY_AUTOINCREMENT
                    + ","
                    + "question_id" + TEXT_NOT_NULL_STRING
                    + ","
                    + "form_version_id" + TEXT_NOT_NULL_STRING
                    + ","
                    + "position" + INT_NOT_NULL
                    + ","
                    + "section_position" + INT_NOT_NULL
                    + ","
                    + "name" + TEXT
                    + ","
                    + "print" + INT
                    + ","
                    + "validation" + TEXT
                    + ","
                    + "validationFlags" + TEXT
                    + ","
                    + "cascadingSelectId" + TEXT
                    + ","
                    + UNIQUE + "(" + "form_version_id" + ", " + "question_id" + ")"
                    + ON_CONFLICT_REPLACE
                    + ");");
        }

        /**
         * Holds only the survey version id, which is unique, and a repeated id replaces the
         * earlier row.
         */
        public static void createSurveyVersionTable(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE + SURVEY_VERSION_TABLE_NAME
                    + "("
                    + "_id" + PRIMARY_KEY_AUTOINCREMENT
                    + ","
                    + "survey_version_id" + TEXT_NOT_NULL_STRING
                    + ","
                    + UNIQUE + "(" + "survey_version_id" + ")"
                    + ON_CONFLICT_REPLACE
                    + ");");
        }
    }
}
