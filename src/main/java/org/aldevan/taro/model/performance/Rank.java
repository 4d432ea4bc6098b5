/*
 * Holds a performer's name, target and actual values and rank number as Gson reads them; the
 * numbers are primitives, so any the JSON leaves out read as 0.
 */
package org.aldevan.taro.model.performance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped place of one performer in a target's or indicator's ranking.
 */
public class Rank {

    @Expose
    @SerializedName("contactName")
    private String mContactName;

    @Expose
    @SerializedName("targetValue")
    private double mTargetValue;

    @Expose
    @SerializedName("actualValue")
    private double mActualValue;

    /**
     * A long, so rank numbers beyond the int range still fit.
     */
    @Expose
    @SerializedName("rankNumber")
    private long mRankNumber;

    public String getContactName() {
        return mContactName;
    }

    public double getTargetValue() {
        return mTargetValue;
    }

    public double getActualValue() {
        return mActualValue;
    }

    public long getRankNumber() {
        return mRankNumber;
    }
}
