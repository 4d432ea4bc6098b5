/*
 * Turns synced records into the rows of a hierarchy picker and into the record list sent with the
 * job templates request. Record rows come from the SQLCipher metadata database, through a
 * MetadataSQLiteHelper that is made and closed on every call. Field types come from the job
 * templates database, through the shared helper. getRecords pairs each value it reads with its
 * stored type, or with STRING when none is stored. getRecordsList walks every table in the
 * metadata database. Object and field names are always escaped as SQL identifiers before they
 * reach a query, and the parent record's Id goes in as a selection argument.
 */
package org.aldevan.taro.dao;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.SQLhelpers.MetadataSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.FieldInfoContract;
import org.aldevan.taro.dtos.HierarchyItemDto;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.dtos.TaroListViewItemDto;
import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.Metadata;
import org.aldevan.taro.model.SalesforceField;
import org.aldevan.taro.utilities.SQLHelperUtils;

/**
 * Reads the synced Salesforce records, kept in metadata.db in one table per object, with the
 * field types stored in the field_info table.
 */
public class RecordsDao {

    /**
     * The column every object table is read by: it comes first in each getRecords projection and
     * is the only column in getRecordsList.
     */
    private static final String ID_FIELD = "Id";

    /**
     * Read-only view joining field_info to the field type names.
     */
    private static final Uri FIELD_INFO_VIEW_URI = Uri.parse("content://"
            + FieldInfoContract.AUTHORITY + "/field_info_view");

    private final JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;

    public RecordsDao() {
        this.mJobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
    }

    /**
     * Returns the records of a hierarchy level. Below the first level only the children of the
     * record selected on the level above are given: those whose parent field holds its Id. Each
     * record carries its Id, list and detail fields; its name is its list field values joined by
     * spaces, or the "no value" text when they are all empty. An object with no stored records
     * gives an empty list.
     *
     * @param hierarchyItem  the level whose records are read
     * @param selectedRecord the record selected on the level above, null on the first level
     * @param isLast         true on the last level, whose records lead no further
     */
    public List<Record> getRecords(HierarchyItemDto hierarchyItem, Record selectedRecord, boolean isLast) {
        List<Record> records = new ArrayList<>();
        String objectName = hierarchyItem.getObjectName();

        // The list fields are kept apart so that the name can be built from them alone. The
        // LinkedHashSet drops repeats but keeps order: list fields [Name, City] and detail fields
        // [Phone, Name] give the fields Id, Name, City, Phone.
        Set<String> listFields = nonEmpty(hierarchyItem.getListFields());
        Set<String> fields = new LinkedHashSet<>();
        fields.add(ID_FIELD);
        fields.addAll(listFields);
        fields.addAll(nonEmpty(hierarchyItem.getDetailFields()));

        // The columns follow the set's order, and the read loop counts on this when it takes the
        // value for field i from column i.
        String[] columns = new String[fields.size()];
        int i = 0;
        for (String field : fields) {
            columns[i] = SQLHelperUtils.escapeSQLIdentifier(field);
            i++;
        }

        String selection = null;
        String[] selectionArgs = null;
        String parentField = hierarchyItem.getParentField();
        // Filtering needs both a selected record and a parent field. If either is missing, every
        // row of the object is read.
        if (selectedRecord != null && parentField != null && !parentField.isEmpty()) {
            selection = SQLHelperUtils.escapeSQLIdentifier(parentField) + " = ?";
            selectionArgs = new String[]{selectedRecord.getValue(ID_FIELD)};
        }

        Map<String, FieldType> fieldTypes = getFieldTypes(objectName);
        String noValue = Taro.getInstance().getString(R.string.no_value);
        // Every record of the level gets the same flag, which is ARROW_FLAG unless this is the
        // last level.
        TaroListViewItemDto.Item item = isLast
                ? TaroListViewItemDto.Item.NO_FLAG : TaroListViewItemDto.Item.ARROW_FLAG;

        MetadataSQLiteHelper metadataSQLiteHelper = newMetadataSQLiteHelper();
        try {
            SQLiteDatabase db = metadataSQLiteHelper.getReadableDatabase();
            // SQLite fails when a query names a missing table, so an object with nothing synced
            // gives no rows instead.
            if (metadataSQLiteHelper.isTableExists(db, objectName)) {
                Cursor cursor = metadataSQLiteHelper.executeQuery(db,
                        SQLHelperUtils.escapeSQLIdentifier(objectName), columns, selection, selectionArgs);
                try {
                    while (cursor.moveToNext()) {
                        List<SalesforceField> salesforceFields = new ArrayList<>();
                        StringBuilder name = new StringBuilder();
                        int column = 0;
                        for (String field : fields) {
                            String value = cursor.getString(column);
                            // A field with no stored type is treated as STRING.
                            FieldType type = fieldTypes.containsKey(field) ? fieldTypes.get(field) : FieldType.STRING;
                            salesforceFields.add(new SalesforceField(field, value, type));

                            // Only non-empty list field values go into the name, separated by
                            // spaces. Name "Acme" with City "" gives "Acme"; with City "Rome" it
                            // gives "Acme Rome".
                            if (listFields.contains(field) && value != null && !value.isEmpty()) {
                                if (name.length() > 0) {
                                    name.append(" ");
                                }
                                name.append(value);
                            }
                            column++;
                        }

                        records.add(new Record(name.length() > 0 ? name.toString() : noValue,
                                item, hierarchyItem.getObjectId(), salesforceFields));
                    }
                } finally {
                    cursor.close();
                }
            }
        } finally {
            // The helper is made for this call only, so it is closed here even when the query
            // throws.
            metadataSQLiteHelper.close();
        }

        return records;
    }

    /**
     * Describes the stored records for the job templates request: for each object, its name and
     * the Ids of its records. Each one is a map that turns into a JSON object.
     */
    public List<Map<String, Object>> getRecordsList() {
        List<Map<String, Object>> recordsList = new ArrayList<>();

        MetadataSQLiteHelper metadataSQLiteHelper = newMetadataSQLiteHelper();
        try {
            SQLiteDatabase db = metadataSQLiteHelper.getReadableDatabase();

            List<String> tables = new ArrayList<>();
            // Every user table is taken to be an object. android_metadata and sqlite_sequence are
            // left out because Android and SQLite add them. The names are gathered, and this
            // cursor is closed, before the per-table queries run.
            Cursor tablesCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                    + " AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
            try {
                while (tablesCursor.moveToNext()) {
                    tables.add(tablesCursor.getString(0));
                }
            } finally {
                tablesCursor.close();
            }

            for (String table : tables) {
                List<String> ids = new ArrayList<>();
                // Each table must have an Id column. No selection is given, so all of the table's
                // Ids are read.
                Cursor cursor = metadataSQLiteHelper.executeQuery(db, SQLHelperUtils.escapeSQLIdentifier(table),
                        new String[]{SQLHelperUtils.escapeSQLIdentifier(ID_FIELD)}, (String) null, null);
                try {
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }

                // The LinkedHashMap keeps objectName ahead of ids, e.g. {objectName: Account, ids:
                // [a1, a2]}.
                Map<String, Object> instance = new LinkedHashMap<>();
                instance.put("objectName", table);
                instance.put("ids", ids);
                recordsList.add(instance);
            }
        } finally {
            metadataSQLiteHelper.close();
        }

        return recordsList;
    }

    /**
     * The stored types of the object's fields, field name to type.
     */
    private Map<String, FieldType> getFieldTypes(String objectName) {
        Map<String, FieldType> fieldTypes = new HashMap<>();

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                FIELD_INFO_VIEW_URI,
                new String[]{"field_name", "field_type"},
                "object_name = ?",
                new String[]{objectName},
                null);

        // A null cursor leaves the map empty, and getRecords then types every field as STRING.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // valueOf needs field_type to be exactly the name of a FieldType constant. A
                    // field listed twice keeps the type from its last row.
                    fieldTypes.put(cursor.getString(cursor.getColumnIndex("field_name")),
                            FieldType.valueOf(cursor.getString(cursor.getColumnIndex("field_type"))));
                }
            } finally {
                cursor.close();
            }
        }

        return fieldTypes;
    }

    /**
     * The helper only reads here, so it is given no object descriptions. The sync's MetadataDao
     * keeps the tables.
     */
    private static MetadataSQLiteHelper newMetadataSQLiteHelper() {
        // Each call gets its own helper, and the caller must close it.
        return new MetadataSQLiteHelper(Taro.getInstance(), new ArrayList<Metadata>());
    }

    /**
     * The names without empty ones, e.g. the [""] a stored empty field list splits into.
     */
    private static Set<String> nonEmpty(String[] names) {
        // Insertion order is kept, so the list fields still name a record in their configured
        // order.
        Set<String> result = new LinkedHashSet<>();
        for (String name : names) {
            if (!name.isEmpty()) {
                result.add(name);
            }
        }
        return result;
    }
}
