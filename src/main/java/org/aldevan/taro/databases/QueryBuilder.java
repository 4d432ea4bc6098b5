package org.aldevan.taro.databases;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.utilities.SQLHelperUtils;

/**
 * SQL for the tables of metadata.db, one per Salesforce object. A table is named after its
 * object and has one text column per field, plus "Id", which keys the records. Names are quoted
 * with SQLHelperUtils.escapeSQLIdentifier, values are written as SQL string literals.
 */
public class QueryBuilder {

    /**
     * updateRow finds the key with String equality, so a column spelled id is not taken as the
     * key.
     */
    private static final String ID_COLUMN = "Id";
    /**
     * Includes its leading space; every column of these tables is typed TEXT, Id too.
     */
    private static final String TEXT = " TEXT";
    /**
     * dropColumn moves the old table to the object name plus this suffix while the new table is
     * filled; Account becomes Account_tmp.
     */
    private static final String BACKUP_TABLE_SUFFIX = "_tmp";

    private final Metadata mMetadata;

    /**
     * For the row statements and dropTableQuery, which need no object description.
     */
    public QueryBuilder() {
        this(null);
    }

    /**
     * For the table statements of the given object.
     */
    public QueryBuilder(Metadata metadata) {
        mMetadata = metadata;
    }

    /**
     * Creates the object's table unless it exists already.
     */
    public void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(escapedTableName())
                .append(" (");
        // Puts the separator before every column but the first; metadataColumns always holds at
        // least Id, so the column list is never empty.
        boolean first = true;
        for (String column : metadataColumns()) {
            if (!first) {
                sql.append(", ");
            }
            sql.append(SQLHelperUtils.escapeSQLIdentifier(column)).append(TEXT);
            first = false;
        }
        sql.append(");");
        db.execSQL(sql.toString());
    }

    /**
     * Removes the columns whose field is no longer in the metadata. SQLite can't drop a column,
     * so the table is rebuilt: renamed, created anew and refilled with the kept columns. A table
     * that does not exist, or has nothing to remove, is left alone.
     */
    public void dropColumn(SQLiteDatabase db) {
        List<String> existingColumns = tableColumns(db);
        Set<String> wantedColumns = metadataColumns();
        List<String> keptColumns = new ArrayList<String>();
        // Kept columns follow the table's own order. Example: a table with Id, Name, Fax and
        // metadata with Id, Name, Phone keep Id, Name; 2 differs from 3, so the table is rebuilt.
        for (String column : existingColumns) {
            if (wantedColumns.contains(column)) {
                keptColumns.add(column);
            }
        }
        // Equal sizes mean every existing column is wanted. A missing table gives 0 and 0 and also
        // returns here.
        if (keptColumns.size() == existingColumns.size()) {
            return;
        }

        String table = escapedTableName();
        String backupTable = SQLHelperUtils.escapeSQLIdentifier(mMetadata.getObjectName() + BACKUP_TABLE_SUFFIX);
        db.execSQL("ALTER TABLE " + table + " RENAME TO " + backupTable + ";");
        // The new table takes every metadata column, so fields the old table lacked appear too,
        // with no values.
        createTable(db);
        // With no column in common there is nothing to copy, and an empty column list would not be
        // valid SQL.
        if (!keptColumns.isEmpty()) {
            String columns = joinEscaped(keptColumns);
            db.execSQL("INSERT INTO " + table + " (" + columns + ") SELECT " + columns + " FROM " + backupTable + ";");
        }
        // Runs only after the copy, so the old rows stay in the backup until they are in the new
        // table.
        db.execSQL("DROP TABLE " + backupTable + ";");
    }

    /**
     * Adds a column for each field that the existing table lacks.
     */
    public void addColumn(SQLiteDatabase db) {
        // Read once before the loop. Columns added here are not in this list, but metadataColumns
        // holds each name once, so none is added twice.
        List<String> existingColumns = tableColumns(db);
        for (String column : metadataColumns()) {
            if (!existingColumns.contains(column)) {
                db.execSQL("ALTER TABLE " + escapedTableName() + " ADD COLUMN "
                        + SQLHelperUtils.escapeSQLIdentifier(column) + TEXT + ";");
            }
        }
    }

    /**
     * Creates the table if it is missing, otherwise adds the columns it lacks.
     */
    public void createOrAddColumns(SQLiteDatabase db) {
        if (tableColumns(db).isEmpty()) {
            createTable(db);
        } else {
            addColumn(db);
        }
    }

    /**
     * INSERT of one record; columns and values are parallel lists. Gives "" when there are no
     * columns.
     */
    public String insertRow(String objectName, List<String> columns, List<String> values) {
        // Values are counted on their own and are expected to match the columns one for one.
        // Example: columns Id, Name with values a1, it's give VALUES ('a1', 'it''s').
        if (columns.isEmpty()) {
            return "";
        }
        StringBuilder valuesSql = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                valuesSql.append(", ");
            }
            valuesSql.append(literal(values.get(i)));
        }
        return "INSERT INTO " + SQLHelperUtils.escapeSQLIdentifier(objectName)
                + " (" + joinEscaped(columns) + ") VALUES (" + valuesSql + ");";
    }

    /**
     * UPDATE of the record with the Id found among the columns, setting every given column.
     * Gives "" when there is no "Id" column to find the record by.
     */
    public String updateRow(String objectName, List<String> columns, List<String> values) {
        // Id is set along with the other columns, to its own value. Example: columns Id, Name with
        // values a1, x give SET Id = 'a1', Name = 'x' WHERE Id = 'a1', with the names escaped.
        int idIndex = columns.indexOf(ID_COLUMN);
        if (idIndex < 0) {
            return "";
        }
        StringBuilder setSql = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                setSql.append(", ");
            }
            setSql.append(SQLHelperUtils.escapeSQLIdentifier(columns.get(i)))
                    .append(" = ")
                    .append(literal(values.get(i)));
        }
        return "UPDATE " + SQLHelperUtils.escapeSQLIdentifier(objectName) + " SET " + setSql
                + " WHERE " + SQLHelperUtils.escapeSQLIdentifier(ID_COLUMN) + " = " + literal(values.get(idIndex)) + ";";
    }

    /**
     * IF EXISTS makes a name with no table a no-op.
     */
    public String dropTableQuery(String tableName) {
        return "DROP TABLE IF EXISTS " + SQLHelperUtils.escapeSQLIdentifier(tableName) + ";";
    }

    /**
     * Selection matching all given columns: {"a", "b"} gives "a = ? AND b = ?".
     */
    public static String generateQuerySelectionParams(String[] columns) {
        StringBuilder selection = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                selection.append(" AND ");
            }
            // Column names are taken as given, without escaping; an empty array gives an empty
            // string.
            selection.append(columns[i]).append(" = ?");
        }
        return selection.toString();
    }

    /**
     * Selection matching any of the given values, with "%s" left for the caller to replace by the
     * column: two ids give "%s = ? OR %s = ?". The values themselves go in as selection arguments.
     */
    public static String generateORQuerySelectionFromList(Collection<String> values) {
        StringBuilder selection = new StringBuilder();
        // Only the number of values is used. String.format takes a new argument for each %s, so
        // the caller passes the column once per value.
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append("%s = ?");
        }
        return selection.toString();
    }

    private String escapedTableName() {
        return SQLHelperUtils.escapeSQLIdentifier(mMetadata.getObjectName());
    }

    /**
     * "Id" first, then the fields in metadata order, each once.
     */
    private Set<String> metadataColumns() {
        Set<String> columns = new LinkedHashSet<String>();
        // Added first so it leads the table. A field also named Id collapses into it, and a
        // repeated field name keeps its first position.
        columns.add(ID_COLUMN);
        for (Metadata.Field field : mMetadata.getFields()) {
            columns.add(field.getName());
        }
        return columns;
    }

    /**
     * The table's columns, empty when the table does not exist.
     */
    private List<String> tableColumns(SQLiteDatabase db) {
        List<String> columns = new ArrayList<String>();
        // Gives one row per column, in table order.
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + escapedTableName() + ");", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    private static String joinEscaped(List<String> names) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                joined.append(", ");
            }
            joined.append(SQLHelperUtils.escapeSQLIdentifier(names.get(i)));
        }
        return joined.toString();
    }

    /**
     * 'text' with inner quotes doubled, or NULL.
     */
    private static String literal(String value) {
        // Example: it's becomes 'it''s'. A null becomes the keyword NULL, unquoted, so the column
        // stores SQL NULL rather than text.
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }
}
