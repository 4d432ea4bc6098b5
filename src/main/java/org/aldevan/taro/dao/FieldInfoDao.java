/*
 * Turns each object's field descriptions into field_info rows and writes them all in one bulk
 * insert. Before building any row it loads every field_type row into a name-to-id map, so each
 * field's type costs a map lookup rather than a query. The field's type text is first matched to a
 * FieldType, and that FieldType's text is the map key.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.databases.SQLhelpers.JobTemplatesSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.databases.contracts.FieldInfoContract;
import org.aldevan.taro.databases.contracts.FieldTypeContract;
import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.Metadata;

/**
 * This class contains methods to save on the field_info table: the label and type of each field
 * of the synced objects.
 */
public class FieldInfoDao {

    private final JobTemplatesSQLiteHelper mJobTemplatesSQLiteHelper;

    public FieldInfoDao() {
        this.mJobTemplatesSQLiteHelper = TaroDBOpenHelper.getInstance().getJobTemplatesSQLiteHelper();
    }

    /**
     * Saves every field of the given objects; a field already stored for the object is replaced.
     * The type is stored as the id of its field_type row. A type that names no {@link FieldType}
     * (the case does not matter) is stored as STRING.
     *
     * @param metadataList the objects whose fields are saved
     */
    public void bulkSaveFieldsInfo(List<Metadata> metadataList) {
        // Loaded once, before the loop, for all fields of all objects.
        Map<String, Long> fieldTypeIds = getFieldTypeIds();

        List<ContentValues> contentValuesList = new ArrayList<>();
        for (Metadata metadata : metadataList) {
            for (Metadata.Field field : metadata.getFields()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("object_name", metadata.getObjectName());
                contentValues.put("field_name", field.getName());
                contentValues.put("label", field.getLabel());
                // Example: a type "Picklist" that matches no FieldType becomes STRING and is
                // looked up by FieldType.STRING.toString(). If field_type has no row with that
                // text, the map gives null and the column is put as null.
                contentValues.put("field_type", fieldTypeIds.get(toFieldType(field.getType()).toString()));
                contentValuesList.add(contentValues);
            }
        }

        // An empty metadata list, or objects with no fields, still calls bulkInsert, with an empty
        // array.
        mJobTemplatesSQLiteHelper.bulkInsert(
                FieldInfoContract.ContentMetaData.CONTENT_URI,
                contentValuesList.toArray(new ContentValues[contentValuesList.size()]));
    }

    /**
     * The field_type rows, type name to row id.
     */
    private Map<String, Long> getFieldTypeIds() {
        Map<String, Long> fieldTypeIds = new HashMap<>();

        Cursor cursor = mJobTemplatesSQLiteHelper.query(
                FieldTypeContract.ContentMetaData.CONTENT_URI,
                new String[]{"_id", "field_type"},
                null,
                null,
                null);

        // A null cursor leaves the map empty, so every field's field_type would then be null.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // When two rows have the same type text, the one read later wins.
                    fieldTypeIds.put(cursor.getString(cursor.getColumnIndex("field_type")),
                            cursor.getLong(cursor.getColumnIndex("_id")));
                }
            } finally {
                cursor.close();
            }
        }

        return fieldTypeIds;
    }

    private static FieldType toFieldType(String type) {
        for (FieldType fieldType : FieldType.values()) {
            // equalsIgnoreCase is false for a null type, so a field with no type falls through to
            // STRING.
            if (fieldType.toString().equalsIgnoreCase(type)) {
                return fieldType;
            }
        }
        return FieldType.STRING;
    }
}
