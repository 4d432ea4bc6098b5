/*
 * Tells whether any drill-down selection holds more than a given number of last-level records; the
 * two named helpers fix that number at 1, meaning two or more records, and 0, meaning at least
 * one. A null list, null entries and null record lists all count as nothing selected.
 */
package org.aldevan.taro.forms.logic;

import java.util.Iterator;
import java.util.List;

import org.aldevan.taro.logic.hierarchy.SelectedHierarchyFromDrillDownData;

public final class HDDHelper {

    private HDDHelper() {
    }

    public static boolean moreThanOneRecordSelectedOnLastLevel(List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns) {
        return multipleRecordsSelectedOnLastLevel(selectedDataFromAllDrillDowns, 1);
    }

    public static boolean atLeastOneRecordSelectedOnLastLevel(List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns) {
        return multipleRecordsSelectedOnLastLevel(selectedDataFromAllDrillDowns, 0);
    }

    /**
     * The test is strictly greater and stops at the first match, e.g. sizes [1, 3] with
     * numberOfRecords 1 return true on the second entry.
     */
    public static boolean multipleRecordsSelectedOnLastLevel(List<SelectedHierarchyFromDrillDownData> selectedDataFromAllDrillDowns, int numberOfRecords) {
        boolean found = false;

        if (selectedDataFromAllDrillDowns != null) {
            for(SelectedHierarchyFromDrillDownData drillDownData : selectedDataFromAllDrillDowns) {
                if(drillDownData != null
                        && drillDownData.getLastLevelSelectedRecords() != null
                        && drillDownData.getLastLevelSelectedRecords().size() > numberOfRecords) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

}
