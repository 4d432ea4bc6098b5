/*
 * Builds the targets tab from a list of target records, which it hands to the shared
 * PerformanceFragment for display.
 */
package org.aldevan.taro.activities.fragments;

import java.util.List;

import org.aldevan.taro.dtos.performance.TargetDto;

/**
 * The targets tab of the performance screen.
 */
public class TargetPerformanceFragment extends PerformanceFragment {

    /**
     * The list is set on the new fragment directly, not put into its arguments.
     */
    public static TargetPerformanceFragment newInstance(List<TargetDto> targetDtoList) {
        TargetPerformanceFragment fragment = new TargetPerformanceFragment();
        fragment.setPerformanceList(targetDtoList);
        return fragment;
    }
}
