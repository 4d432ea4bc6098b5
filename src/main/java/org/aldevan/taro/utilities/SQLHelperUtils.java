/*
 * Quotes identifiers for SQL text that is built by joining strings.
 */
package org.aldevan.taro.utilities;

/**
 * Helpers for building SQL text.
 */
public final class SQLHelperUtils {

    private SQLHelperUtils() {
    }

    /**
     * Quotes a table or column name so that it can be put into SQL as is: "Account" gives
     * "\"Account\"", and a double quote inside the name is doubled.
     */
    public static String escapeSQLIdentifier(String identifier) {
        // Example: my"col becomes "my""col", which SQL reads back as the name my"col.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
