/*
 * Holds a field's name, text value and type, none of which change after construction. equals and
 * hashCode both use all three, so fields can serve as map keys or set members.
 */
package org.aldevan.taro.model;

import java.io.Serializable;

/**
 * One field of a stored Salesforce record: its name, its value as text and its type.
 */
public class SalesforceField implements Serializable {
    private final String mName;
    private final String mValue;
    private final FieldType mType;

    public SalesforceField(String name, String value, FieldType type) {
        mName = name;
        mValue = value;
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public FieldType getType() {
        return mType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals one of this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SalesforceField that = (SalesforceField) o;
        // Nulls match each other: two fields ("Name", null, STRING) are equal.
        return equal(mName, that.mName) && equal(mValue, that.mValue) && mType == that.mType;
    }

    @Override
    public int hashCode() {
        // Uses the same three parts as equals, each null counted as 0, so equal fields hash alike.
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
