/*
 * Marks a PerformanceDto's values, rank list included, as an indicator.
 */
package org.aldevan.taro.dtos.performance;

/**
 * A performance indicator.
 */
public class IndicatorDto extends PerformanceDto {

    public IndicatorDto(PerformanceDto performanceDto) {
        super(performanceDto);
    }
}
