/*
 * Immutable ranking line whose four values are stored as given and read through getters. Any
 * ordering, or comparison of actual against target, is left to the caller.
 */
package org.aldevan.taro.dtos.performance;

/**
 * One performer's line in a ranking: target and actual values and place.
 */
public class RankDto {
    private final String mPerformer;
    private final int mTarget;
    private final int mActual;
    private final int mRankNumber;

    public RankDto(String performer, int target, int actual, int rankNumber) {
        mPerformer = performer;
        mTarget = target;
        mActual = actual;
        mRankNumber = rankNumber;
    }

    public String getPerformer() {
        return mPerformer;
    }

    public int getTarget() {
        return mTarget;
    }

    public int getActual() {
        return mActual;
    }

    public int getRankNumber() {
        return mRankNumber;
    }
}
