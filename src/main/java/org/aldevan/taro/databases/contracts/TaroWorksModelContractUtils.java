/*
 * Uses reflection to list the names in a columns class. getFields yields the public fields,
 * including those inherited from BaseColumns, and the value of each static String is read.
 */
package org.aldevan.taro.databases.contracts;

import android.provider.BaseColumns;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the column names out of the contract classes.
 */
public final class TaroWorksModelContractUtils {

    private TaroWorksModelContractUtils() {
    }

    /**
     * Values of the public static String fields of a columns class, the inherited
     * BaseColumns._ID included. BaseColumns._COUNT is left out: it names no stored column.
     *
     * @param contractColumnsClass a columns class such as JobTemplatesContract.JobTemplateColumns
     * @return the column names, in no particular order
     * @throws IllegalAccessException if a field can't be read
     */
    public static String[] allColumnsFromContractAsArray(Class<?> contractColumnsClass)
            throws IllegalAccessException {
        List<String> columns = new ArrayList<String>();
        // getFields gives public fields only, including those inherited from implemented
        // interfaces; their order is not defined.
        for (Field field : contractColumnsClass.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                // A null receiver works because the field is static.
                String column = (String) field.get(null);
                // Example: JobTemplateColumns gives _id, id, name, instructions and status, in
                // some order.
                if (!BaseColumns._COUNT.equals(column)) {
                    columns.add(column);
                }
            }
        }
        return columns.toArray(new String[columns.size()]);
    }
}
