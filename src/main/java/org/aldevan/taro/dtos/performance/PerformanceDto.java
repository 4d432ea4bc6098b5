/*
 * Holds the display values of a target or an indicator, set once at construction. TargetDto and
 * IndicatorDto tag the kind by copying a plain instance through the protected constructor. The
 * rank list is stored by reference, never copied, so the caller's list and every copy remain the
 * same list.
 */
package org.aldevan.taro.dtos.performance;

import java.util.List;

/**
 * A target or indicator as shown on the performance screen: its name, the time left until its
 * due date as text, its time frame, the user's rank position, its job template and its ranking.
 */
public class PerformanceDto {
    private final String mName;
    private final String mDueDate;
    private final String mTimeFrame;
    private final int mRankPosition;
    private final String mJobTemplateId;
    private final List<RankDto> mRankList;

    public PerformanceDto(String name, String dueDate, String timeFrame, int rankPosition,
                          String jobTemplateId, List<RankDto> rankList) {
        mName = name;
        mDueDate = dueDate;
        mTimeFrame = timeFrame;
        mRankPosition = rankPosition;
        mJobTemplateId = jobTemplateId;
        // Stored as given, so later changes to the caller's list show through getRankList.
        mRankList = rankList;
    }

    /**
     * Copies the other DTO's values; the rank list is shared.
     */
    protected PerformanceDto(PerformanceDto other) {
        this(other.mName, other.mDueDate, other.mTimeFrame, other.mRankPosition,
                other.mJobTemplateId, other.mRankList);
    }

    public String getName() {
        return mName;
    }

    public String getDueDate() {
        return mDueDate;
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

    public List<RankDto> getRankList() {
        return mRankList;
    }
}
