/*
 * Holds a target's name, period end, time frame, rank position and job template id, plus its list
 * of Rank entries, as Gson reads them; all are read through getters only.
 */
package org.aldevan.taro.model.performance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped performance target with its ranking. Indicators carry the same data, so
 * {@link IndicatorModel} extends this class and both are stored through the same five columns.
 */
public class TargetModel {

    @Expose
    @SerializedName("targetName")
    private String mTargetName;

    /**
     * End of the target's time period, as "yyyy-MM-dd".
     */
    @Expose
    @SerializedName("timePeriodEndTime")
    private String mTimePeriodEndTime;

    @Expose
    @SerializedName("timeFrame")
    private String mTimeFrame;

    /**
     * A primitive, so it reads as 0 when the JSON leaves it out.
     */
    @Expose
    @SerializedName("rankPosition")
    private int mRankPosition;

    @Expose
    @SerializedName("jobTemplateId")
    private String mJobTemplateId;

    /**
     * Starts empty, so it stays empty when the JSON leaves it out.
     */
    @Expose
    @SerializedName("ranks")
    private List<Rank> mRank = new ArrayList<Rank>();

    public String getTargetName() {
        return mTargetName;
    }

    public String getTimePeriodEndTime() {
        return mTimePeriodEndTime;
    }

    public String getTimeFrame() {
        return mTimeFrame;
    }

    public int getRankPosition() {
        return mRankPosition;
    }

    public String getJobTemplateId() {
        return mJobTemplateId;
    }

    /**
     * Returns the live list, one Rank per performer.
     */
    public List<Rank> getRank() {
        return mRank;
    }
}
