/*
 * Carries the settings of one hierarchy level: label, object name and id, parent field, list and
 * detail fields, record filters, hierarchy info and whether multiple records are allowed. All
 * fields are final and are set once in the constructor. The two field arrays are cloned when
 * stored and again when returned, so neither the caller's nor the returned array can change the
 * stored copy. The filter list and the hierarchy info are kept and returned by reference.
 */
package org.aldevan.taro.dtos;

import java.io.Serializable;
import java.util.List;

import org.aldevan.taro.dao.HierarchyDao;
import org.aldevan.taro.model.RecordFilter;

public class HierarchyItemDto implements Serializable{
    private final String mLabel;
    private final String mObjectName;
    private final String mParentField;
    private final String[] mListFields;
    private final String mObjectId;
    private final String[] mDetailFields;
    private final HierarchyDao.HierarchyInfo mHierarchyInfo;
    private final List<RecordFilter> mRecordFilters;
    private final boolean mAllowMultipleRecords;

    public HierarchyItemDto(String label, String objectName, String parentField,
                            String[] listFields, String[] detailFields, String objectId, HierarchyDao.HierarchyInfo hierarchyInfo,
                            List<RecordFilter> recordFilters, boolean allowMultipleRecords){
        mLabel = label;
        mObjectName = objectName;
        mParentField = parentField;
        // Cloning means listFields and detailFields must not be null, or the constructor throws
        // NullPointerException.
        mListFields = listFields.clone();
        mDetailFields = detailFields.clone();
        mObjectId = objectId;
        mHierarchyInfo = hierarchyInfo;
        // Stored without a copy, so later changes to the caller's list show up here.
        mRecordFilters = recordFilters;
        mAllowMultipleRecords = allowMultipleRecords;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getObjectName() {
        return mObjectName;
    }

    public String getParentField() {
        return mParentField;
    }

    public String[] getListFields() {
        // Returns a fresh copy on each call; editing it does not affect this object.
        return mListFields.clone();
    }

    public String getObjectId() {
        return mObjectId;
    }

    public String[] getDetailFields() {
        return mDetailFields.clone();
    }

    /**
     * The match is exact and case-sensitive: "contact" or null gives false.
     */
    public boolean isContactObject(){
        return "Contact".equals(mObjectName);
    }

    public HierarchyDao.HierarchyInfo getHierarchyInfo() {
        return mHierarchyInfo;
    }

    public List<RecordFilter> getRecordFilters() {
        // Returns the same list instance that was passed in, not a copy.
        return mRecordFilters;
    }

    public boolean isAllowMultipleRecords() {
        return mAllowMultipleRecords;
    }
}
