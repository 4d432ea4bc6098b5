/*
 * Indicator tab of the performance screen: newInstance stores the indicator DTOs on the fragment,
 * and PerformanceFragment turns them into rows.
 */
package org.aldevan.taro.activities.fragments;

import java.util.List;

import org.aldevan.taro.dtos.performance.IndicatorDto;

/**
 * The indicators tab of the performance screen.
 */
public class IndicatorPerformanceFragment extends PerformanceFragment {

    public static IndicatorPerformanceFragment newInstance(List<IndicatorDto> indicatorDtoList) {
        IndicatorPerformanceFragment fragment = new IndicatorPerformanceFragment();
        fragment.setPerformanceList(indicatorDtoList);
        return fragment;
    }
}
