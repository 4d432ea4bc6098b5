/*
 * Holds, for one drill-down, the chosen record per level plus any multi-checked last-level
 * records. Both lists are copied on construction, so later changes to the caller's lists do not
 * reach this object; the getters hand out those copies themselves, not further copies.
 */
package org.aldevan.taro.logic.hierarchy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.dtos.Record;

/**
 * What was chosen in one drill-down: the record chosen on each level walked, and, when several
 * records were checked on a last level that allows it, those records.
 */
public class SelectedHierarchyFromDrillDownData implements Serializable {

    private final List<Record> mSelectedRecords;
    private final List<Record> mLastLevelSelectedRecords;

    /**
     * @param selectedRecords          the record chosen on each level, in level order
     * @param lastLevelSelectedRecords the records checked on the last level, or null
     */
    public SelectedHierarchyFromDrillDownData(List<Record> selectedRecords, List<Record> lastLevelSelectedRecords) {
        // A null selectedRecords throws here, because the ArrayList copy constructor needs a
        // collection; only the second list may be null.
        mSelectedRecords = new ArrayList<Record>(selectedRecords);
        mLastLevelSelectedRecords = lastLevelSelectedRecords == null ? null : new ArrayList<Record>(lastLevelSelectedRecords);
    }

    public List<Record> getSelectedRecords() {
        return mSelectedRecords;
    }

    /**
     * @return the records checked on the last level, or null when none were
     */
    public List<Record> getLastLevelSelectedRecords() {
        return mLastLevelSelectedRecords;
    }
}
