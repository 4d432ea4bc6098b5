/*
 * Keeps the SQLCipher database job_templates.db and exposes its tables and two views through
 * content-style URIs. A static UriMatcher maps each URI under one authority to an integer code,
 * and query, insert, update and delete switch on that code to pick a table name. Id URIs also pin
 * the row with an _id taken from the URI path, and seven tables also get a projection map.
 * onCreate builds the full schema, onUpgrade replays version steps in a single transaction
 * (falling back to recreateDatabase for unknown versions), and onDowngrade rebuilds eight tables
 * through the inherited downgrade method. Every data method opens the database with
 * getWritableDatabase, so the first call may also trigger creation or migration.
 */
package org.aldevan.taro.databases.SQLhelpers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteQueryBuilder;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.DatabaseUpgrade;
import org.aldevan.taro.databases.contracts.FieldInfoContract;
import org.aldevan.taro.databases.contracts.FieldTypeContract;
import org.aldevan.taro.databases.contracts.HierarchyInfoContract;
import org.aldevan.taro.databases.contracts.HierarchyLevelContract;
import org.aldevan.taro.databases.contracts.JobActivityContract;
import org.aldevan.taro.databases.contracts.JobActivityInstancesContract;
import org.aldevan.taro.databases.contracts.JobTemplatesContract;
import org.aldevan.taro.databases.contracts.MappingContract;
import org.aldevan.taro.databases.contracts.TaroWorksModelContractUtils;
import org.aldevan.taro.databases.contracts.TaskActivityContract;
import org.aldevan.taro.databases.contracts.TaskTemplatesContract;
import org.aldevan.taro.exceptions.TaroException;
import org.aldevan.taro.utilities.DatabaseUtils;
import org.syterio.taro.commons.database.TableCreator;
import org.syterio.taro.commons.database.TaroSQLiteOpenHelper;

/**
 * Database helper class for the Job Templates Database.
 */
public class JobTemplatesSQLiteHelper extends TaroSQLiteOpenHelper {

    /**
     * Log tag for the upgrade and downgrade messages written through the Taro logger.
     */
    private static final String TAG = JobTemplatesSQLiteHelper.class.getSimpleName();

    // Strings for SQL statements and migration path
    private static final String DROP_TABLE_IF_EXISTS = " DROP TABLE IF EXISTS ";
    /**
     * Prefix of the IllegalArgumentException message that query, insert, delete and update throw
     * when the URI matches no route, followed by the URI itself.
     */
    private static final String UNKNOWN_URI = "Unknown URI ";
    /**
     * Used only by getWhereClause; its surrounding spaces keep the id test and the caller's clause
     * apart.
     */
    private static final String AND_STRING = " AND ";

    // Database properties
    public static final String DATABASE_NAME = "job_templates.db";
    /**
     * Schema version handed to the open helper. A stored version below it goes through onUpgrade,
     * whose last step is upgradeToVersion11, and one above it through onDowngrade, so raising it
     * needs a matching new case at the end of the upgrade chain.
     */
    private static final int DATABASE_VERSION = 11;

    // Job Template table declarations
    private static final String JOB_TEMPLATES_TABLE_NAME = "job_templates";
    /**
     * Matcher codes come in pairs for the first eight tables: the odd code matches the bare table
     * path, the even one the path plus a numeric id registered with "/#" in the static block. The
     * values only need to be distinct within sUriMatcher.
     */
    private static final int JOB_TEMPLATES = 1;
    /**
     * Item code: the URI's second path segment is the row _id, read with getPathSegments().get(1)
     * in query, delete and update.
     */
    private static final int JOB_TEMPLATE_ID = 2;

    // Task Template table declarations
    private static final String TASK_TEMPLATES_TABLE_NAME = "task_templates";
    private static final int TASK_TEMPLATES = 3;
    /**
     * Like every item code, insert rejects it with IllegalArgumentException; only
     * JOB_ACTIVITY_INSTANCES_ID is accepted there.
     */
    private static final int TASK_TEMPLATE_ID = 4;

    // Hierarchy table declarations
    private static final String HIERARCHY_TABLE_NAME = "hierarchy_level";
    /**
     * hierarchy_level routes get no projection map in query, so requested column names reach the
     * builder unchanged.
     */
    private static final int HIERARCHY = 5;
    private static final int HIERARCHY_ID = 6;

    // Mapping table declarations
    private static final String MAPPING_TABLE_NAME = "mapping";
    /**
     * Mapping routes use sMappingProjectionMap in query.
     */
    private static final int MAPPING = 7;
    private static final int MAPPING_ID = 8;

    // Job Activity table declarations
    private static final String JOB_ACTIVITY_TABLE_NAME = "job_activity";
    /**
     * Job activity codes route to job_activity in all four data methods.
     */
    private static final int JOB_ACTIVITY = 9;
    private static final int JOB_ACTIVITY_ID = 10;

    // Task Activity table declarations
    private static final String TASK_ACTIVITY_TABLE_NAME = "task_activity";
    /**
     * Task activity codes route to task_activity in all four data methods.
     */
    private static final int TASK_ACTIVITY = 11;
    private static final int TASK_ACTIVITY_ID = 12;

    // Fields Table Declarations
    private static final String FIELD_INFO_TABLE_NAME = "field_info";
    /**
     * Codes for field_info, a table, as opposed to FIELD_INFO_VIEW further down.
     */
    private static final int FIELD_INFO = 13;
    private static final int FIELD_INFO_ID = 14;

    // Job Activity Instances table declarations
    private static final String JOB_ACTIVITY_INSTANCES_TABLE_NAME = "job_activity_instances";
    /**
     * The id form of this pair is the only id route that insert accepts.
     */
    private static final int JOB_ACTIVITY_INSTANCES = 15;
    private static final int JOB_ACTIVITY_INSTANCES_ID = 16;

    // Hierarchy Info table declarations
    private static final String HIERARCHY_INFO_TABLE_NAME = "hierarchy_info";
    /**
     * hierarchy_info has only a collection code, so a URI addressing one of its rows by id matches
     * nothing and throws.
     */
    private static final int HIERARCHY_INFO = 17;

    // Hierarchy View Declarations
    private static final String HIERARCHY_VIEW_TABLE_NAME = "hierarchy";
    /**
     * Only query handles this view code; insert, update and delete send it to their default branch
     * and throw.
     */
    private static final int HIERARCHY_VIEW = 18;

    // Field Type table declarations
    private static final String FIELD_TYPE_TABLE_NAME = "field_type";
    /**
     * field_type supports all four data methods on the whole table but has no per-id route.
     */
    private static final int FIELD_TYPE = 19;

    // Field Info View declarations
    private static final String FIELD_INFO_VIEW_TABLE_NAME = "field_info_view";
    /**
     * Like the hierarchy view, this view can only be read through query.
     */
    private static final int FIELD_INFO_VIEW = 20;

    // Matcher for UriMatcher.
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Column maps handed to SQLiteQueryBuilder in query and filled in the static block. Routes
     * without one (hierarchy_level, hierarchy_info, the two views, field_type) leave the builder
     * without a map.
     */
    private static HashMap<String, String> sJobTemplatesProjectionMap;
    private static HashMap<String, String> sTaskTemplatesProjectionMap;
    private static HashMap<String, String> sMappingProjectionMap;
    private static HashMap<String, String> sJobActivityProjectionMap;
    private static HashMap<String, String> sTaskActivityProjectionMap;
    /**
     * Used by both field_info routes in query.
     */
    private static HashMap<String, String> sFieldsLabelsProjectionMap;
    private static HashMap<String, String> sJobActivityInstancesProjectionMap;

    /**
     * Constructor with context as argument.
     * @param context context from which the helper is created.
     */
    public JobTemplatesSQLiteHelper(Context context) {
        // The anonymous ContextWrapper overrides getDatabasePath, so a lookup of the database file
        // through this context resolves to DatabaseUtils.getTaroDatabasePath instead of the
        // context's default database directory.
        this(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(DatabaseUtils.getTaroDatabasePath(context, name));
            }
        }, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Method for tests purpose.
     * @param context context from which the helper is created.
     * @param version version for Database creation.
     * @return instance of {@link JobTemplatesSQLiteHelper}
     */
    public static JobTemplatesSQLiteHelper forTessts(final Context context, int version) {
        // Same path-redirecting wrapper as the public constructor, but the caller picks the
        // version. Opening at a version other than the stored one is what sends the open helper
        // into onUpgrade or onDowngrade.
        return new JobTemplatesSQLiteHelper(new ContextWrapper(context) {
            @Override
            public File getDatabasePath(String name) {
                return new File(DatabaseUtils.getTaroDatabasePath(context, name));
            }
        }, DATABASE_NAME, null, version);
    }

    /**
     * Private constructor with access for test purpose.
     * @param context context from which the helper is created.
     * @param name database file name.
     * @param factory cursor factory.
     * @param version database version.
     */
    private JobTemplatesSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                     int version) {
        // Both public entry points end here; in this class name is always DATABASE_NAME and
        // factory always null.
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the current schema directly, so a fresh install never runs the upgrade chain. The
        // twelve objects created here are the same twelve recreateDatabase drops, so a new table
        // needs a matching drop there as well.
        DatabaseUpgrade.createJobTemplatesTable(db);
        DatabaseUpgrade.createTaskTemplatesTable(db);
        DatabaseUpgrade.createHierarchyTable(db);
        DatabaseUpgrade.createHierarchyInfoTable(db);
        // Uses the version 11 definition of the hierarchy view, matching DATABASE_VERSION; it
        // comes after hierarchy_level and hierarchy_info in this sequence.
        DatabaseUpgrade.createHierarchyViewTableForVersion11(db);
        DatabaseUpgrade.createMappingTable(db);
        DatabaseUpgrade.createJobActivityTable(db);
        DatabaseUpgrade.createTaskActivityTable(db);
        DatabaseUpgrade.createFieldInfoTable(db);
        DatabaseUpgrade.createAndFillFieldTypeTable(db);
        // field_info_view follows field_info and field_type here, in the same way the hierarchy
        // view follows its tables.
        DatabaseUpgrade.createFieldInfoViewTable(db);
        DatabaseUpgrade.createJobActivityInstancesTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logged before any change, so the log shows the attempted range even if a step fails.
        Taro.getInstance().getTaroLogger()
                .logAction(TAG, "Upgrading database from version "
                        + oldVersion + " to " + newVersion);

        // Equal versions do nothing. A higher target upgrades inside one transaction, and a lower
        // one is handed to onDowngrade.
        if (newVersion > oldVersion) {
            // Starts true so that, when entry is at case 4 or later, the &= steps keep it true
            // only while every step reports success. Cases 1 to 3 assign rather than combine
            // because upgradeToVersion4 is then the first step run.
            boolean migrationSuccessful = true;
            // All steps share this transaction: nothing commits unless setTransactionSuccessful
            // runs below, so a false from any step is undone when endTransaction rolls back.
            db.beginTransaction();
            // Cases have no break, so entry at oldVersion's case runs every later step. For
            // oldVersion 7, upgradeToVersion8, 9, 10 and 11 run in that order, and the result is
            // true only if all four return true.
            switch (oldVersion) {
                case 1:
                case 2:
                case 3:
                    // Versions 1, 2 and 3 share one entry point because upgradeToVersion4 takes
                    // each of them to version 4.
                    migrationSuccessful = DatabaseUpgrade.upgradeToVersion4(db);
                case 4:
                    migrationSuccessful &= DatabaseUpgrade.upgradeToVersion5(db);
                case 5:
                    migrationSuccessful &= DatabaseUpgrade.upgradeToVersion6(db);
                case 6:
                    migrationSuccessful &= DatabaseUpgrade.upgradeToVersion7(db);
                case 7:
                    migrationSuccessful &= DatabaseUpgrade.upgradeToVersion8(db);
                case 8:
                    migrationSuccessful &= DatabaseUpgrade.upgradeToVersion9(db);
                case 9:
                    migrationSuccessful &= DatabaseUpgrade.upgradeToVersion10(db);
                case 10:
                    migrationSuccessful &= DatabaseUpgrade.upgradeToVersion11(db);
                    // The only break in the chain, placed after the last step so the default
                    // branch is never reached from a known version.
                    break;
                // Reached for any oldVersion outside 1 to 10. migrationSuccessful stays true on
                // this path, so the rebuilt schema is committed.
                default:
                    Taro.getInstance().getTaroLogger()
                        .logAction(TAG, "Unknown version " + oldVersion + ". Creating new database.");
                    recreateDatabase(db);
                    break;
            }
            // Commits only when every step that ran returned true; otherwise just the failure is
            // logged.
            if (migrationSuccessful) {
                db.setTransactionSuccessful();
                Taro.getInstance().getTaroLogger().logAction(TAG, "Upgrading database completed with success.");
            } else {
                Taro.getInstance().getTaroLogger()
                        .logAction(TAG, "Upgrading database from version " + oldVersion
                                + " to " + newVersion + " failed.");
            }
            // Ends the transaction in both branches; if setTransactionSuccessful was not called
            // above, this rolls every step back.
            db.endTransaction();
        } else if (newVersion < oldVersion) {
            // A lower target is delegated rather than handled here; onDowngrade runs its own
            // transaction.
            onDowngrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Method is used to downgrade database.
     * @param db database where tables are recreated.
     * @param newVersion version to which DB needs to be downgraded to.
     * @param oldVersion version which contains tables we need to downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logged before the transaction starts, with the same wording style as the upgrade
        // message.
        Taro.getInstance().getTaroLogger()
                .logAction(TAG, "Downgrading database from version "
                        + oldVersion + " to " + newVersion);
        // One transaction covers all eight rebuilds and the version change. Any exception skips
        // setTransactionSuccessful, so the finally block rolls everything back.
        try {
            db.beginTransaction();
            // Each downgrade call gets three things: a TableCreator whose create rebuilds one
            // table with its DatabaseUpgrade definition, that table's name, and the full column
            // list read from its contract class. The eight tables are handled in the reverse of
            // onCreate's order, from job_activity_instances to job_templates; hierarchy_info,
            // field_type and the two views are not passed here.
            downgrade(db, new TableCreator() {
                            @Override
                            public void create(SQLiteDatabase db) {
                                DatabaseUpgrade.createJobActivityInstancesTable(db);
                            }
                        },
                    JOB_ACTIVITY_INSTANCES_TABLE_NAME,
                    TaroWorksModelContractUtils.allColumnsFromContractAsArray
                            (JobActivityInstancesContract.JobActivityInstancesColumns.class));

            // The creator, the table name and the contract class must all describe the same table;
            // mixing them would pair one table's columns with another table's definition.
            downgrade(db, new TableCreator() {
                            @Override
                            public void create(SQLiteDatabase db) {
                                DatabaseUpgrade.createFieldInfoTable(db);
                            }
                        },
                    FIELD_INFO_TABLE_NAME,
                    TaroWorksModelContractUtils.allColumnsFromContractAsArray
                            (FieldInfoContract.FieldInfoColumns.class));

            downgrade(db, new TableCreator() {
                            @Override
                            public void create(SQLiteDatabase db) {
                                DatabaseUpgrade.createTaskActivityTable(db);
                            }
                        },
                    TASK_ACTIVITY_TABLE_NAME,
                    TaroWorksModelContractUtils.allColumnsFromContractAsArray
                            (TaskActivityContract.TaskActivityColumns.class));

            // job_activity is handled after task_activity, keeping the reverse of the creation
            // order used in onCreate.
            downgrade(db, new TableCreator() {
                            @Override
                            public void create(SQLiteDatabase db) {
                                DatabaseUpgrade.createJobActivityTable(db);
                            }
                        },
                    JOB_ACTIVITY_TABLE_NAME,
                    TaroWorksModelContractUtils.allColumnsFromContractAsArray
                            (JobActivityContract.JobActivityColumns.class));

            downgrade(db, new TableCreator() {
                            @Override
                            public void create(SQLiteDatabase db) {
                                DatabaseUpgrade.createMappingTable(db);
                            }
                        },
                    MAPPING_TABLE_NAME,
                    TaroWorksModelContractUtils.allColumnsFromContractAsArray
                            (MappingContract.MappingColumns.class));

            // hierarchy_level takes its columns from HierarchyLevelContract.Columns, and its
            // creator is createHierarchyTable.
            downgrade(db, new TableCreator() {
                            @Override
                            public void create(SQLiteDatabase db) {
                                DatabaseUpgrade.createHierarchyTable(db);
                            }
                        },
                    HIERARCHY_TABLE_NAME,
                    TaroWorksModelContractUtils.allColumnsFromContractAsArray
                            (HierarchyLevelContract.Columns.class));

            downgrade(db, new TableCreator() {
                            @Override
                            public void create(SQLiteDatabase db) {
                                DatabaseUpgrade.createTaskTemplatesTable(db);
                            }
                        },
                    TASK_TEMPLATES_TABLE_NAME,
                    TaroWorksModelContractUtils.allColumnsFromContractAsArray
                            (TaskTemplatesContract.TaskTemplateColumns.class));

            // job_templates is the last table rebuilt, the mirror of its being the first one
            // created in onCreate.
            downgrade(db, new TableCreator() {
                            @Override
                            public void create(SQLiteDatabase db) {
                                DatabaseUpgrade.createJobTemplatesTable(db);
                            }
                        },
                    JOB_TEMPLATES_TABLE_NAME,
                    TaroWorksModelContractUtils.allColumnsFromContractAsArray
                            (JobTemplatesContract.JobTemplateColumns.class));

            // Set inside the transaction so the new version commits only together with the rebuilt
            // tables.
            db.setVersion(newVersion);
            db.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } catch (SQLiteException e) {
            Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade failed." + e.getMessage());
            throw new TaroException(e);
        } finally {
            // Runs on success and failure alike; after a failure no successful mark was set, so
            // this ends the transaction with a rollback.
            if (db != null) {
                db.endTransaction();
            }
        }
        // Reached only when no exception escaped the try block.
        Taro.getInstance().getTaroLogger().logAction(TAG, "Downgrade finished.");
    }

    /**
     * Drops every table and view that onCreate makes, then runs onCreate. IF EXISTS keeps one that
     * is already missing from raising an error.
     */
    private void recreateDatabase(SQLiteDatabase db) {
        // Views are dropped with DROP VIEW because DROP TABLE does not apply to a view in SQLite;
        // they go before the ten tables.
        db.execSQL("DROP VIEW IF EXISTS " + HIERARCHY_VIEW_TABLE_NAME);
        db.execSQL("DROP VIEW IF EXISTS " + FIELD_INFO_VIEW_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + HIERARCHY_INFO_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + FIELD_TYPE_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + JOB_TEMPLATES_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + TASK_TEMPLATES_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + HIERARCHY_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + MAPPING_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + JOB_ACTIVITY_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + TASK_ACTIVITY_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + FIELD_INFO_TABLE_NAME);
        db.execSQL(DROP_TABLE_IF_EXISTS + JOB_ACTIVITY_INSTANCES_TABLE_NAME);
        // Rebuilds from scratch, so every stored row is gone afterwards. It runs inside
        // onUpgrade's open transaction and commits with it.
        onCreate(db);
    }

    /**
     * Resolves the URI to one table or view and lets SQLiteQueryBuilder assemble the SELECT from
     * the caller's projection, selection, arguments and order; grouping and having are always
     * null. An unmatched URI throws IllegalArgumentException before the database is opened.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String table;

        switch (sUriMatcher.match(uri)) {
            case JOB_TEMPLATES:
                // With a projection map set, the builder resolves requested columns through it: a
                // null projection becomes all of the map's values, and a plain name missing from
                // the map is rejected.
                qb.setProjectionMap(sJobTemplatesProjectionMap);
                table = JOB_TEMPLATES_TABLE_NAME;
                break;
            case JOB_TEMPLATE_ID:
                qb.setProjectionMap(sJobTemplatesProjectionMap);
                qb.appendWhere("_id" + "="
                        + uri.getPathSegments().get(1));
                table = JOB_TEMPLATES_TABLE_NAME;
                break;
            case TASK_TEMPLATES:
                qb.setProjectionMap(sTaskTemplatesProjectionMap);
                table = TASK_TEMPLATES_TABLE_NAME;
                break;
            case TASK_TEMPLATE_ID:
                qb.setProjectionMap(sTaskTemplatesProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                table = TASK_TEMPLATES_TABLE_NAME;
                break;
            // This case and the hierarchy_info, view and field_type cases below set no map, so the
            // caller's projection passes through as written.
            case HIERARCHY:
                table = HIERARCHY_TABLE_NAME;
                break;
            case HIERARCHY_ID:
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                table = HIERARCHY_TABLE_NAME;
                break;
            case MAPPING:
                qb.setProjectionMap(sMappingProjectionMap);
                table = MAPPING_TABLE_NAME;
                break;
            case MAPPING_ID:
                qb.setProjectionMap(sMappingProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                table = MAPPING_TABLE_NAME;
                break;
            case JOB_ACTIVITY:
                qb.setProjectionMap(sJobActivityProjectionMap);
                table = JOB_ACTIVITY_TABLE_NAME;
                break;
            case JOB_ACTIVITY_ID:
                qb.setProjectionMap(sJobActivityProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                table = JOB_ACTIVITY_TABLE_NAME;
                break;
            case TASK_ACTIVITY:
                qb.setProjectionMap(sTaskActivityProjectionMap);
                table = TASK_ACTIVITY_TABLE_NAME;
                break;
            case TASK_ACTIVITY_ID:
                qb.setProjectionMap(sTaskActivityProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                table = TASK_ACTIVITY_TABLE_NAME;
                break;
            // field_info routes use sFieldsLabelsProjectionMap.
            case FIELD_INFO:
                qb.setProjectionMap(sFieldsLabelsProjectionMap);
                table = FIELD_INFO_TABLE_NAME;
                break;
            case FIELD_INFO_ID:
                qb.setProjectionMap(sFieldsLabelsProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                table = FIELD_INFO_TABLE_NAME;
                break;
            // Both job_activity_instances routes share one map; the id route adds the same _id
            // filter as the others.
            case JOB_ACTIVITY_INSTANCES:
                qb.setProjectionMap(sJobActivityInstancesProjectionMap);
                table = JOB_ACTIVITY_INSTANCES_TABLE_NAME;
                break;
            case JOB_ACTIVITY_INSTANCES_ID:
                qb.setProjectionMap(sJobActivityInstancesProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                table = JOB_ACTIVITY_INSTANCES_TABLE_NAME;
                break;
            case HIERARCHY_INFO:
                table = HIERARCHY_INFO_TABLE_NAME;
                break;
            // Reading the hierarchy view goes through the same builder as a table; only the name
            // given to setTables differs.
            case HIERARCHY_VIEW:
                table = HIERARCHY_VIEW_TABLE_NAME;
                break;
            case FIELD_TYPE:
                table = FIELD_TYPE_TABLE_NAME;
                break;
            // The field info view, like the hierarchy view, is reachable only through this method.
            case FIELD_INFO_VIEW:
                table = FIELD_INFO_VIEW_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }

        // Set the table
        qb.setTables(table);

        // Opened only after a route matched; the first open of the helper may run onCreate or
        // onUpgrade before the query executes.
        SQLiteDatabase db = this.getWritableDatabase();

        // Get the database and run the query
        return qb.query(
                db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
    }

    /**
     * Inserts one row into the table picked by a collection URI and returns that table's contract
     * CONTENT_URI with the new rowId appended. Among the id URIs only JOB_ACTIVITY_INSTANCES_ID is
     * accepted; the views and the other id URIs land in default and throw
     * IllegalArgumentException.
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        String table;
        Uri returnUri;

        switch (sUriMatcher.match(uri)) {
            case JOB_TEMPLATES:
                table = JOB_TEMPLATES_TABLE_NAME;
                // returnUri is the contract's base URI, not the incoming one, so the returned URI
                // never carries extra path from the request.
                returnUri = JobTemplatesContract.ContentMetaData.CONTENT_URI;
                break;
            case TASK_TEMPLATES:
                table = TASK_TEMPLATES_TABLE_NAME;
                returnUri = TaskTemplatesContract.ContentMetaData.CONTENT_URI;
                break;
            case HIERARCHY:
                table = HIERARCHY_TABLE_NAME;
                returnUri = HierarchyLevelContract.ContentMetaData.CONTENT_URI;
                break;
            case MAPPING:
                table = MAPPING_TABLE_NAME;
                returnUri = MappingContract.ContentMetaData.CONTENT_URI;
                break;
            case JOB_ACTIVITY:
                table = JOB_ACTIVITY_TABLE_NAME;
                returnUri = JobActivityContract.ContentMetaData.CONTENT_URI;
                break;
            case TASK_ACTIVITY:
                table = TASK_ACTIVITY_TABLE_NAME;
                returnUri = TaskActivityContract.ContentMetaData.CONTENT_URI;
                break;
            case FIELD_INFO:
                table = FIELD_INFO_TABLE_NAME;
                returnUri = FieldInfoContract.ContentMetaData.CONTENT_URI;
                break;
            case JOB_ACTIVITY_INSTANCES:
                table = JOB_ACTIVITY_INSTANCES_TABLE_NAME;
                returnUri = JobActivityInstancesContract.ContentMetaData.CONTENT_URI;
                break;
            // The id in this URI is not used: the row goes into job_activity_instances exactly as
            // for the collection URI, and the returned id comes from the insert.
            case JOB_ACTIVITY_INSTANCES_ID:
                table = JOB_ACTIVITY_INSTANCES_TABLE_NAME;
                returnUri = JobActivityInstancesContract.ContentMetaData.CONTENT_URI;
                break;
            case HIERARCHY_INFO:
                table = HIERARCHY_INFO_TABLE_NAME;
                returnUri = HierarchyInfoContract.ContentMetaData.CONTENT_URI;
                break;
            case FIELD_TYPE:
                table = FIELD_TYPE_TABLE_NAME;
                returnUri = FieldTypeContract.ContentMetaData.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }

        // Check if the caller has supplied the values
        ContentValues values;
        // The caller's values are copied into a new ContentValues; a null argument becomes an
        // empty set instead of failing here.
        if (initialValues != null) {
            // If so we use those for the row to be added
            values = new ContentValues(initialValues);
        } else {
            // Otherwise we create a new set of values
            values = new ContentValues();
        }

        // Get the database and insert the new values
        long rowId = getWritableDatabase().insert(table, null, values);
        // Check for successful completion
        if (rowId > 0) {
            // SQLite's insert returns -1 when no row was stored, so only a positive rowId counts
            // as success. For example, rowId 42 in job_templates returns JobTemplatesContract's
            // CONTENT_URI followed by /42.
            return ContentUris.withAppendedId(returnUri, rowId);
        }
        // If we were not able to successfully insert, throw an exception
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Calls insert once per element in array order, with no transaction of its own. The first
     * failing row throws SQLException, and the rows before it stay inserted unless the caller
     * wraps the call in its own transaction. Nothing is returned, so callers get neither a count
     * nor the new URIs.
     */
    public void bulkInsert(Uri uri, ContentValues[] values) {
        for (ContentValues cv : values) {
            this.insert(uri, cv);
        }
    }

    /**
     * Deletes from the matched table and returns SQLite's count of removed rows. Collection URIs
     * pass where and whereArgs straight through, while id URIs narrow them with getWhereClause.
     * The views have no route here and throw.
     */
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = this.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case JOB_TEMPLATES:
                // On a collection URI, a null where removes every row in the table.
                count = db.delete(JOB_TEMPLATES_TABLE_NAME, where, whereArgs);
                break;
            case JOB_TEMPLATE_ID:
                // The path segment is inserted into the SQL text, not bound as an argument; the
                // "/#" route ensures it is digits.
                String jobTemplateId = uri.getPathSegments().get(1);
                count = db.delete(
                        JOB_TEMPLATES_TABLE_NAME,
                        getWhereClause(where, jobTemplateId),
                        whereArgs);
                break;
            case TASK_TEMPLATES:
                count = db.delete(TASK_TEMPLATES_TABLE_NAME, where, whereArgs);
                break;
            case TASK_TEMPLATE_ID:
                String taskTemplateId = uri.getPathSegments().get(1);
                count = db.delete(
                        TASK_TEMPLATES_TABLE_NAME,
                        getWhereClause(where, taskTemplateId),
                        whereArgs);
                break;
            case HIERARCHY:
                count = db.delete(HIERARCHY_TABLE_NAME, where, whereArgs);
                break;
            case HIERARCHY_ID:
                String hierarchyId = uri.getPathSegments().get(1);
                count = db
                        .delete(HIERARCHY_TABLE_NAME, getWhereClause(where, hierarchyId), whereArgs);
                break;
            case MAPPING:
                count = db.delete(MAPPING_TABLE_NAME, where, whereArgs);
                break;
            case MAPPING_ID:
                String mappingId = uri.getPathSegments().get(1);
                count = db.delete(MAPPING_TABLE_NAME, getWhereClause(where, mappingId), whereArgs);
                break;
            case JOB_ACTIVITY:
                count = db.delete(JOB_ACTIVITY_TABLE_NAME, where, whereArgs);
                break;
            case JOB_ACTIVITY_ID:
                String jobActivityId = uri.getPathSegments().get(1);
                count = db.delete(
                        JOB_ACTIVITY_TABLE_NAME,
                        getWhereClause(where, jobActivityId),
                        whereArgs);
                break;
            case TASK_ACTIVITY:
                count = db.delete(TASK_ACTIVITY_TABLE_NAME, where, whereArgs);
                break;
            case TASK_ACTIVITY_ID:
                String taskActivityId = uri.getPathSegments().get(1);
                count = db.delete(
                        TASK_ACTIVITY_TABLE_NAME,
                        getWhereClause(where, taskActivityId),
                        whereArgs);
                break;
            case FIELD_INFO:
                count = db.delete(FIELD_INFO_TABLE_NAME, where, whereArgs);
                break;
            case FIELD_INFO_ID:
                String fieldsLabelsId = uri.getPathSegments().get(1);
                count = db.delete(
                        FIELD_INFO_TABLE_NAME,
                        getWhereClause(where, fieldsLabelsId),
                        whereArgs);
                break;
            case JOB_ACTIVITY_INSTANCES:
                count = db.delete(JOB_ACTIVITY_INSTANCES_TABLE_NAME, where, whereArgs);
                break;
            case JOB_ACTIVITY_INSTANCES_ID:
                String jobActivityInstancesId = uri.getPathSegments().get(1);
                count = db.delete(
                        JOB_ACTIVITY_INSTANCES_TABLE_NAME,
                        getWhereClause(where, jobActivityInstancesId),
                        whereArgs);
                break;
            case HIERARCHY_INFO:
                count = db.delete(HIERARCHY_INFO_TABLE_NAME, where, whereArgs);
                break;
            case FIELD_TYPE:
                count = db.delete(FIELD_TYPE_TABLE_NAME, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }

        return count;
    }

    /**
     * Wraps where clause into where clause with specific id.
     * @param where where clause.
     * @param id id which needs to be search
     * @return clause with id.
     */
    private String getWhereClause(String where, String id) {
        // Example: where "status=?" with id "7" gives "_id=7 AND (status=?)", and a null or empty
        // where gives just "_id=7". The parentheses keep an OR in the caller's clause from
        // escaping the id test, and whereArgs still line up because the id is written inline
        // instead of as a placeholder.
        return "_id" + "=" + id
                + (!TextUtils.isEmpty(where) ? AND_STRING + "(" + where + ")" : "");
    }

    /**
     * Routes exactly like delete: the same codes, getWhereClause for id URIs, and the number of
     * rows SQLite changed as the result. Views and unknown URIs throw IllegalArgumentException.
     */
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = this.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case JOB_TEMPLATES:
                // A null where on a collection URI applies values to every row of the table.
                count = db.update(JOB_TEMPLATES_TABLE_NAME, values, where, whereArgs);
                break;
            case JOB_TEMPLATE_ID:
                // The id filter is combined with any caller clause, so an id URI never changes
                // more than that one row.
                String jobTemplateId = uri.getPathSegments().get(1);
                count = db.update(JOB_TEMPLATES_TABLE_NAME,
                                  values,
                                  getWhereClause(where, jobTemplateId),
                                  whereArgs);
                break;
            case TASK_TEMPLATES:
                count = db.update(TASK_TEMPLATES_TABLE_NAME, values, where, whereArgs);
                break;
            case TASK_TEMPLATE_ID:
                String taskTemplateId = uri.getPathSegments().get(1);
                count = db.update(TASK_TEMPLATES_TABLE_NAME,
                                  values,
                                  getWhereClause(where, taskTemplateId),
                                  whereArgs);
                break;
            case HIERARCHY:
                count = db.update(HIERARCHY_TABLE_NAME, values, where, whereArgs);
                break;
            case HIERARCHY_ID:
                String hierarchyId = uri.getPathSegments().get(1);
                count = db.update(HIERARCHY_TABLE_NAME,
                                  values,
                                  getWhereClause(where, hierarchyId),
                                  whereArgs);
                break;
            case MAPPING:
                count = db.update(MAPPING_TABLE_NAME, values, where, whereArgs);
                break;
            case MAPPING_ID:
                String mappingId = uri.getPathSegments().get(1);
                count = db.update(MAPPING_TABLE_NAME, values, getWhereClause(where, mappingId),
                                  whereArgs);
                break;
            case JOB_ACTIVITY:
                count = db.update(JOB_ACTIVITY_TABLE_NAME, values, where, whereArgs);
                break;
            case JOB_ACTIVITY_ID:
                String jobActivityId = uri.getPathSegments().get(1);
                count = db.update(JOB_ACTIVITY_TABLE_NAME,
                                  values,
                                  getWhereClause(where, jobActivityId),
                                  whereArgs);
                break;
            case TASK_ACTIVITY:
                count = db.update(TASK_ACTIVITY_TABLE_NAME, values, where, whereArgs);
                break;
            case TASK_ACTIVITY_ID:
                String taskActivityId = uri.getPathSegments().get(1);
                count = db.update(TASK_ACTIVITY_TABLE_NAME,
                                  values,
                                  getWhereClause(where, taskActivityId),
                                  whereArgs);
                break;
            case FIELD_INFO:
                count = db.update(FIELD_INFO_TABLE_NAME, values, where, whereArgs);
                break;
            case FIELD_INFO_ID:
                String fieldsLabelsId = uri.getPathSegments().get(1);
                count = db.update(FIELD_INFO_TABLE_NAME,
                                  values,
                                  getWhereClause(where, fieldsLabelsId),
                                  whereArgs);
                break;
            case JOB_ACTIVITY_INSTANCES:
                count = db.update(JOB_ACTIVITY_INSTANCES_TABLE_NAME, values, where, whereArgs);
                break;
            case JOB_ACTIVITY_INSTANCES_ID:
                String jobActivityInstancesId = uri.getPathSegments().get(1);
                count = db.update(JOB_ACTIVITY_INSTANCES_TABLE_NAME,
                                  values,
                                  getWhereClause(where, jobActivityInstancesId),
                                  whereArgs);
                break;
            case HIERARCHY_INFO:
                count = db.update(HIERARCHY_INFO_TABLE_NAME, values, where, whereArgs);
                break;
            case FIELD_TYPE:
                count = db.update(FIELD_TYPE_TABLE_NAME, values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI + uri);
        }
        return count;
    }

    // Register the URIs with the UriMatcher and build the projection maps
    static {
        // Runs once when the class loads, so the matcher and maps are ready before any instance
        // serves a request. Every route shares the authority
        // org.aldevan.taro.databases.jobTemplates and uses the table or view name as its path.
        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates", JOB_TEMPLATES_TABLE_NAME,
                JOB_TEMPLATES);

        // "/#" matches one more segment made only of digits, so job_templates/42 maps to
        // JOB_TEMPLATE_ID while job_templates/abc matches nothing and throws in the data methods.
        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates", JOB_TEMPLATES_TABLE_NAME
                + "/#", JOB_TEMPLATE_ID);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                TASK_TEMPLATES_TABLE_NAME, TASK_TEMPLATES);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                TASK_TEMPLATES_TABLE_NAME + "/#", TASK_TEMPLATE_ID);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates", HIERARCHY_TABLE_NAME,
                HIERARCHY);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates", HIERARCHY_TABLE_NAME
                + "/#", HIERARCHY_ID);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates", MAPPING_TABLE_NAME,
                MAPPING);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates", MAPPING_TABLE_NAME
                + "/#", MAPPING_ID);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                JOB_ACTIVITY_TABLE_NAME, JOB_ACTIVITY);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates", JOB_ACTIVITY_TABLE_NAME
                + "/#", JOB_ACTIVITY_ID);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                TASK_ACTIVITY_TABLE_NAME, TASK_ACTIVITY);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates", TASK_ACTIVITY_TABLE_NAME
                + "/#", TASK_ACTIVITY_ID);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                FIELD_INFO_TABLE_NAME, FIELD_INFO);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates", FIELD_INFO_TABLE_NAME
                + "/#", FIELD_INFO_ID);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                JOB_ACTIVITY_INSTANCES_TABLE_NAME, JOB_ACTIVITY_INSTANCES);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                JOB_ACTIVITY_INSTANCES_TABLE_NAME + "/#", JOB_ACTIVITY_INSTANCES_ID);

        // From here on no route has a "/#" form, so these five names can be addressed only as
        // whole tables or views.
        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                HIERARCHY_INFO_TABLE_NAME, HIERARCHY_INFO);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                HIERARCHY_VIEW_TABLE_NAME, HIERARCHY_VIEW);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                FIELD_TYPE_TABLE_NAME, FIELD_TYPE);

        sUriMatcher.addURI("org.aldevan.taro.databases.jobTemplates",
                FIELD_INFO_VIEW_TABLE_NAME, FIELD_INFO_VIEW);

        // Identity maps: each key maps to the same column name, so they rename nothing and only
        // list the columns query accepts for that table. A column added by a migration also needs
        // an entry here before query will accept it by name.
        sJobTemplatesProjectionMap = new HashMap<String, String>();
        sJobTemplatesProjectionMap.put("_id", "_id");
        sJobTemplatesProjectionMap.put("id", "id");
        sJobTemplatesProjectionMap.put("name", "name");
        sJobTemplatesProjectionMap.put("instructions", "instructions");
        sJobTemplatesProjectionMap.put("status", "status");

        // The task_templates map includes the form_version and form_title columns next to the
        // form_id reference.
        sTaskTemplatesProjectionMap = new HashMap<String, String>();
        sTaskTemplatesProjectionMap.put("_id", "_id");
        sTaskTemplatesProjectionMap.put("id", "id");
        sTaskTemplatesProjectionMap.put("name", "name");
        sTaskTemplatesProjectionMap.put("type", "type");
        sTaskTemplatesProjectionMap.put("form_id", "form_id");
        sTaskTemplatesProjectionMap.put("position", "position");
        sTaskTemplatesProjectionMap.put("oid", "oid");
        sTaskTemplatesProjectionMap.put("job_id", "job_id");
        sTaskTemplatesProjectionMap.put("instructions", "instructions");
        sTaskTemplatesProjectionMap.put("form_version", "form_version");
        sTaskTemplatesProjectionMap.put("form_title", "form_title");

        sMappingProjectionMap = new HashMap<String, String>();
        sMappingProjectionMap.put("_id", "_id");
        sMappingProjectionMap.put("object_id", "object_id");
        sMappingProjectionMap.put("field", "field");
        sMappingProjectionMap.put("task_id", "task_id");
        sMappingProjectionMap.put("question", "question");

        // The job_activity map includes start and stop geolocation, visible_name and sync_time.
        sJobActivityProjectionMap = new HashMap<String, String>();
        sJobActivityProjectionMap.put("_id", "_id");
        sJobActivityProjectionMap.put("job_id", "job_id");
        sJobActivityProjectionMap.put("assigned_id", "assigned_id");
        sJobActivityProjectionMap.put("contact_id", "contact_id");
        sJobActivityProjectionMap.put("creation_date", "creation_date");
        sJobActivityProjectionMap.put("creation_source", "creation_source");
        sJobActivityProjectionMap.put("creation_notes", "creation_notes");
        sJobActivityProjectionMap.put("start_date", "start_date");
        sJobActivityProjectionMap.put("end_date", "end_date");
        sJobActivityProjectionMap.put("status", "status");
        sJobActivityProjectionMap.put("start_geolocation", "start_geolocation");
        sJobActivityProjectionMap.put("stop_geolocation", "stop_geolocation");
        sJobActivityProjectionMap.put("visible_name", "visible_name");
        sJobActivityProjectionMap.put("sync_time", "sync_time");

        // task_activity has its own start_geolocation and stop_geolocation entries, separate from
        // job_activity's.
        sTaskActivityProjectionMap = new HashMap<String, String>();
        sTaskActivityProjectionMap.put("_id", "_id");
        sTaskActivityProjectionMap.put("job_activity_id", "job_activity_id");
        sTaskActivityProjectionMap.put("task_template_id", "task_template_id");
        sTaskActivityProjectionMap.put("task_template_type", "task_template_type");
        sTaskActivityProjectionMap.put("start_date", "start_date");
        sTaskActivityProjectionMap.put("end_date", "end_date");
        sTaskActivityProjectionMap.put("submission", "submission");
        sTaskActivityProjectionMap.put("form_version", "form_version");
        sTaskActivityProjectionMap.put("form_title", "form_title");
        sTaskActivityProjectionMap.put("form_instance_id", "form_instance_id");
        sTaskActivityProjectionMap
                .put("start_geolocation", "start_geolocation");
        sTaskActivityProjectionMap
                .put("stop_geolocation", "stop_geolocation");

        // Here field_type is a column of field_info, separate from the field_type table that has
        // no projection map.
        sFieldsLabelsProjectionMap = new HashMap<String, String>();
        sFieldsLabelsProjectionMap.put("_id", "_id");
        sFieldsLabelsProjectionMap.put("object_name", "object_name");
        sFieldsLabelsProjectionMap.put("field_name", "field_name");
        sFieldsLabelsProjectionMap.put("label", "label");
        sFieldsLabelsProjectionMap.put("field_type", "field_type");

        // Used by both job_activity_instances routes in query.
        sJobActivityInstancesProjectionMap = new HashMap<String, String>();
        sJobActivityInstancesProjectionMap.put("_id", "_id");
        sJobActivityInstancesProjectionMap.put("job_id", "job_id");
        sJobActivityInstancesProjectionMap.put("hierarchy_id", "hierarchy_id");
        sJobActivityInstancesProjectionMap.put("instance_id", "instance_id");
        sJobActivityInstancesProjectionMap.put("object_name", "object_name");
    }
}
