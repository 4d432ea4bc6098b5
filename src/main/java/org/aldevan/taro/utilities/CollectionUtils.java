/*
 * Sorts the caller's list in place with Collections.sort, which is stable, so ties keep their
 * input order. Neither method returns a new list, and both need a list that supports set.
 */
package org.aldevan.taro.utilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.aldevan.taro.dao.HierarchyDao;
import org.aldevan.taro.dtos.TaroListViewItemDto;

/**
 * In-place sorts of the app's lists.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Orders drill-down levels by the position of their drill-down, lowest first. The sort is
     * stable, so levels with the same position keep their order.
     */
    public static void sortHierarchyItemsByDrillDownPosition(List<HierarchyDao.HierarchyLevel> hierarchyLevels) {
        Collections.sort(hierarchyLevels, new Comparator<HierarchyDao.HierarchyLevel>() {
            @Override
            public int compare(HierarchyDao.HierarchyLevel first, HierarchyDao.HierarchyLevel second) {
                // Both levels must have hierarchy info for their positions to be read.
                int firstPosition = first.getHierarchyInfo().getPosition();
                int secondPosition = second.getHierarchyInfo().getPosition();
                // A three-way comparison is used rather than subtraction, which can overflow. For
                // positions Integer.MIN_VALUE and 1, first - second wraps to a positive number and
                // would put them in the wrong order.
                return firstPosition < secondPosition ? -1 : (firstPosition == secondPosition ? 0 : 1);
            }
        });
    }

    /**
     * Orders list rows by name, ignoring case. Rows with no name, or whose name is the "no value"
     * text, go last.
     *
     * @param noValue the text shown for a row with no name
     */
    public static void sortTaroListViewItemDtoByName(List<? extends TaroListViewItemDto> items, final String noValue) {
        Collections.sort(items, new Comparator<TaroListViewItemDto>() {
            @Override
            public int compare(TaroListViewItemDto first, TaroListViewItemDto second) {
                // A name counts as missing when it is null or equals noValue. A null noValue
                // matches only null names, because equals(null) is false.
                boolean firstHasNoValue = first.getName() == null || first.getName().equals(noValue);
                boolean secondHasNoValue = second.getName() == null || second.getName().equals(noValue);
                if (firstHasNoValue || secondHasNoValue) {
                    // Two rows with missing names compare equal and keep their order. With noValue
                    // "N/A", [null, "b", "N/A", "A"] sorts to ["A", "b", null, "N/A"].
                    return firstHasNoValue == secondHasNoValue ? 0 : (firstHasNoValue ? 1 : -1);
                }
                // Only letter case is ignored, so "apple" and "Apple" compare equal and keep their
                // input order.
                return first.getName().compareToIgnoreCase(second.getName());
            }
        });
    }
}
