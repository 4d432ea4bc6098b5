/*
 * Callback that creates a single table on the given SQLCipher database.
 */
package org.syterio.taro.commons.database;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Creates one table, e.g. when a downgrade rebuilds it under its original name.
 */
public interface TableCreator {

    void create(SQLiteDatabase sqLiteDatabase);
}
