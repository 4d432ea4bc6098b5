/*
 * Holds one level's filter as Gson reads it: the field to compare, the operator and the value to
 * compare with, all read through getters; the class is Serializable.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped filter of a hierarchy level: a record is shown only when its field passes the
 * operator ("Equals" or "Contains") against the value.
 */
public class RecordFilter implements Serializable {

    @Expose
    @SerializedName("filterField")
    private String mFilterField;

    @Expose
    @SerializedName("operator")
    private String mOperator;

    @Expose
    @SerializedName("value")
    private String mValue;

    public String getFilterField() {
        return mFilterField;
    }

    public String getOperator() {
        return mOperator;
    }

    public String getValue() {
        return mValue;
    }
}
