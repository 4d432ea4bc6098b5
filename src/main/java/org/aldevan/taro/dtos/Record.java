/*
 * Keeps a copy of the field list taken at construction and looks values up by field name. Its only
 * mutable state is the inherited selection flag, which equals and hashCode leave out.
 */
package org.aldevan.taro.dtos;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.model.SalesforceField;

/**
 * A stored Salesforce record shown on a drill-down level. hierarchyId is the object id of that
 * hierarchy level. Two records are equal when their name, flag, level and fields are, whatever
 * their selection, so a selection restored from saved state matches the reloaded records.
 */
public class Record extends TaroListViewItemDto {
    private final String mHierarchyId;
    private final List<SalesforceField> mSalesforceFields;

    public Record(String name, Item item, String hierarchyId, List<SalesforceField> salesforceFields) {
        super(name, item);
        mHierarchyId = hierarchyId;
        // Copied, so later changes to the caller's list do not reach this record; a null list
        // makes the ArrayList constructor throw NullPointerException.
        mSalesforceFields = new ArrayList<SalesforceField>(salesforceFields);
    }

    public String getHierarchyId() {
        return mHierarchyId;
    }

    public List<SalesforceField> getSalesforceFields() {
        // Returns the internal list itself, so a caller that edits it changes this record, its
        // equality and its hash.
        return mSalesforceFields;
    }

    /**
     * The value of the named field (case-sensitive), or null when the record has no such field.
     */
    public String getValue(String field) {
        // Linear scan in list order; when two fields share a name, the first one wins.
        for (SalesforceField salesforceField : mSalesforceFields) {
            if (salesforceField.getName().equals(field)) {
                return salesforceField.getValue();
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Record record = (Record) o;
        // Name and hierarchy id go through the null-tolerant helper, and the Item enum is compared
        // by identity.
        return equal(getName(), record.getName())
                && getItem() == record.getItem()
                && equal(mHierarchyId, record.mHierarchyId)
                && mSalesforceFields.equals(record.mSalesforceFields);
    }

    @Override
    public int hashCode() {
        // Item and selection are left out of the hash. Equal records still hash alike, because
        // hashing fewer fields keeps the contract. Example: name "A" gives 65, then 31*65 plus the
        // hierarchy id's hash, then 31 times that plus the list's hash.
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (mHierarchyId != null ? mHierarchyId.hashCode() : 0);
        result = 31 * result + mSalesforceFields.hashCode();
        return result;
    }

    /**
     * True when both are null, or when a.equals(b).
     */
    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
