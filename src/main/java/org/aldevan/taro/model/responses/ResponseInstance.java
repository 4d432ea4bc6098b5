/*
 * Holds one object's part of a server download in the form Gson maps it: a name, the records to
 * insert or update, and the ids to delete.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Gson-mapped records of one Salesforce object sent by the server: the records to insert or
 * update, keyed by field name (each holds its "Id"), and the ids of the records to delete.
 * The records carry client data, so they are left out of the logged (Expose-only) dumps.
 */
public class ResponseInstance {

    @Expose
    @SerializedName("objectName")
    private String mObjectName;

    /**
     * Starts as an empty list, so when Gson builds the object with its no-argument constructor, a
     * body without "records" leaves an empty list rather than null. mDelete behaves the same way.
     */
    @SerializedName("records")
    private List<HashMap<String, String>> mRecords = new ArrayList<HashMap<String, String>>();

    @Expose
    @SerializedName("delete")
    private List<String> mDelete = new ArrayList<String>();

    public String getObjectName() {
        return mObjectName;
    }

    public List<HashMap<String, String>> getRecords() {
        return mRecords;
    }

    public List<String> getDelete() {
        return mDelete;
    }
}
