/*
 * Holds one hierarchy level as read through Gson, where only @Expose fields are mapped.
 * toHierarchyLevel turns it into a HierarchyDao.HierarchyLevel ready for saving, adding a uuid and
 * a level number.
 */
package org.aldevan.taro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aldevan.taro.dao.HierarchyDao;

public class Hierarchy {

    @Expose
    private String objectId;

    @Expose
    private String objectName;

    @Expose
    private String label;

    @Expose
    private boolean allowMultipleRecords;

    @Expose
    private String drilldownName;

    /**
     * Each map is read for its "parent" and "field" keys.
     */
    @Expose
    private List<HashMap<String, String>> relations = new ArrayList<HashMap<String, String>>();

    @Expose
    private List<String> listFields = new ArrayList<String>();

    @Expose
    private List<String> detailFields = new ArrayList<String>();

    /**
     * Maps the singular JSON key "recordFilter" to this list. It has no default value, so it stays
     * null when the JSON lacks the key.
     */
    @Expose
    @SerializedName("recordFilter")
    private List<RecordFilter> recordFilters;

    /**
     * Only the first relation is used. A null or empty relations list gives a null parentId and
     * associatedField. drilldownName and level are wrapped together in a HierarchyInfo, and the
     * other fields are passed through unchanged.
     */
    public HierarchyDao.HierarchyLevel toHierarchyLevel(String uuid, int level) {

        String parentId = null;
        String associatedField = null;
        if (relations != null && !relations.isEmpty()) {
            HashMap<String, String> relation = relations.get(0);
            parentId = relation.get("parent");
            associatedField = relation.get("field");
        }

        return HierarchyDao.HierarchyLevel.forSave(objectId, objectName, label, parentId, associatedField,
                listFields, detailFields, uuid, new HierarchyDao.HierarchyInfo(drilldownName, level),
                recordFilters, allowMultipleRecords);
    }
}
