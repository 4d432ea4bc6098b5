/*
 * Holds the target and indicator lists as Gson reads them; indicators get TargetModel's fields
 * through IndicatorModel. Neither field carries @Expose, so Expose-only dumps skip both.
 */
package org.aldevan.taro.model.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.aldevan.taro.model.performance.IndicatorModel;
import org.aldevan.taro.model.performance.TargetModel;

/**
 * Gson-mapped answer to the performance request. A list the JSON leaves out stays null, and the
 * stored one is then kept.
 */
public class PerformanceGetResponse {

    @SerializedName("targets")
    private List<TargetModel> mTargets;

    @SerializedName("indicators")
    private List<IndicatorModel> mIndicators;

    public List<TargetModel> getTargets() {
        return mTargets;
    }

    public List<IndicatorModel> getIndicators() {
        return mIndicators;
    }
}
