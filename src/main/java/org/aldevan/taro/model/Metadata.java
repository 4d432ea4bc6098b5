/*
 * Holds one synced object's description as Gson reads it: the object name and a list of Field
 * entries, each giving one column's name, label and type text.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped description of one synced Salesforce object: its name, which is also the name of
 * its table in metadata.db, and its fields, one column each.
 */
public class Metadata {

    @Expose
    @SerializedName("objectName")
    private String mObjectName;

    /**
     * Starts empty, so it stays empty when the JSON leaves it out.
     */
    @Expose
    @SerializedName("fields")
    private List<Field> mFields = new ArrayList<Field>();

    public String getObjectName() {
        return mObjectName;
    }

    /**
     * Returns the list itself, so changes to it change this object.
     */
    public List<Field> getFields() {
        return mFields;
    }

    /**
     * One field of the object. The type is the server's name of a {@link FieldType} constant, in
     * any case, e.g. "double" or "DOUBLE".
     */
    public static class Field {

        @Expose
        @SerializedName("name")
        private String mName;

        @Expose
        @SerializedName("label")
        private String mLabel;

        /**
         * Plain text here, not a FieldType, so whatever case the server sends is kept as it comes.
         */
        @Expose
        @SerializedName("type")
        private String mType;

        public String getName() {
            return mName;
        }

        public String getLabel() {
            return mLabel;
        }

        public String getType() {
            return mType;
        }
    }
}
