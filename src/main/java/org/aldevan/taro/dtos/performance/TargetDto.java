/*
 * Marks a PerformanceDto's values, rank list included, as a target.
 */
package org.aldevan.taro.dtos.performance;

/**
 * A performance target.
 */
public class TargetDto extends PerformanceDto {

    public TargetDto(PerformanceDto performanceDto) {
        super(performanceDto);
    }
}
