/*
 * Builds one SQL schema or copy statement by appending fragments to mSql in call order, then runs
 * it with end(). No fragment checks what came before, so the caller must chain calls in a valid
 * order. Each later fragment adds its own leading space, which is why starters such as alter,
 * insertInto and dropIfExists have none and belong right after begin(). A builder holds one
 * statement, so calling end() twice runs the same text again.
 */
package org.syterio.taro.commons.database;

import android.text.TextUtils;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Fluent builder for one schema statement, run on the given database by end(). For example
 * <pre>
 * QueryBuilder.begin(db).alter().table("t").addColumn("c", " int ").defaultValue(0).end();
 * </pre>
 * runs "ALTER TABLE t ADD COLUMN c  int  DEFAULT 0". Names and type clauses are put into the
 * statement as given, unquoted.
 */
public class QueryBuilder {

    private final SQLiteDatabase mDatabase;
    /**
     * Grows with every call and is never reset.
     */
    private final StringBuilder mSql = new StringBuilder();

    private QueryBuilder(SQLiteDatabase database) {
        mDatabase = database;
    }

    public static QueryBuilder begin(SQLiteDatabase database) {
        return new QueryBuilder(database);
    }

    /**
     * Starts "ALTER TABLE table RENAME TO ..."; follow with to(newName).
     */
    public QueryBuilder renameTable(String table) {
        // No trailing space here, because to() adds " RENAME TO " itself.
        mSql.append("ALTER TABLE ").append(table);
        return this;
    }

    public QueryBuilder to(String newTable) {
        mSql.append(" RENAME TO ").append(newTable);
        return this;
    }

    /**
     * Starts "ALTER TABLE"; follow with table(name) and addColumn(name, type).
     */
    public QueryBuilder alter() {
        mSql.append("ALTER TABLE");
        return this;
    }

    public QueryBuilder table(String table) {
        mSql.append(' ').append(table);
        return this;
    }

    public QueryBuilder addColumn(String column, String type) {
        // The type is appended as given after one space, so a type that carries its own spaces
        // produces double spaces.
        mSql.append(" ADD COLUMN ").append(column).append(' ').append(type);
        return this;
    }

    public QueryBuilder defaultValue(int value) {
        // Takes an int only, appended as a number: defaultValue(0) adds " DEFAULT 0".
        mSql.append(" DEFAULT ").append(value);
        return this;
    }

    /**
     * Starts "INSERT INTO table"; follow with columnsForInsert, select, columnsForSelect and
     * from, optionally then where().column(c).isNull().
     */
    public QueryBuilder insertInto(String table) {
        mSql.append("INSERT INTO ").append(table);
        return this;
    }

    public QueryBuilder columnsForInsert(String... columns) {
        // Joined with ", " inside parentheses: ("a", "b") gives " (a, b)"; with no columns it
        // gives " ()".
        mSql.append(" (").append(TextUtils.join(", ", columns)).append(')');
        return this;
    }

    public QueryBuilder select() {
        mSql.append(" SELECT");
        return this;
    }

    /**
     * Each entry is a column name or an expression such as a literal ("0").
     */
    public QueryBuilder columnsForSelect(String... columns) {
        // No parentheses here: ("a", "0") gives " a, 0".
        mSql.append(' ').append(TextUtils.join(", ", columns));
        return this;
    }

    public QueryBuilder from(String table) {
        mSql.append(" FROM ").append(table);
        return this;
    }

    /**
     * For example, where().column("c").isNull() adds " WHERE c IS NULL".
     */
    public QueryBuilder where() {
        mSql.append(" WHERE");
        return this;
    }

    public QueryBuilder column(String column) {
        mSql.append(' ').append(column);
        return this;
    }

    public QueryBuilder isNull() {
        mSql.append(" IS NULL");
        return this;
    }

    public QueryBuilder dropIfExists(String table) {
        mSql.append("DROP TABLE IF EXISTS ").append(table);
        return this;
    }

    /**
     * Runs the built statement. An SQLiteException from the database is passed to the caller.
     */
    public void end() {
        // execSQL runs a single statement and returns no rows; the built text is not cleared
        // afterwards.
        mDatabase.execSQL(mSql.toString());
    }
}
