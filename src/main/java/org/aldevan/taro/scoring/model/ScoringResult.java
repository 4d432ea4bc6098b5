/*
 * Immutable result of one scoring group for one filled form. The group name and the creation date
 * decide the ordering; the score and the PPI flag never affect it.
 */
package org.aldevan.taro.scoring.model;

/**
 * Score a filled form reached in one scoring group. Results sort by group name, then by the
 * group's creation date.
 */
public class ScoringResult implements Comparable<ScoringResult> {
    private final String mScoringGroupName;
    private final int mScore;
    private final boolean mIsPPI;
    private final String mCreatedDate;

    public ScoringResult(String scoringGroupName, int score, boolean isPPI, String createdDate) {
        mScoringGroupName = scoringGroupName;
        mScore = score;
        mIsPPI = isPPI;
        mCreatedDate = createdDate;
    }

    public String getScoringGroupName() {
        return mScoringGroupName;
    }

    public int getScore() {
        return mScore;
    }

    /**
     * Nulls sort first.
     */
    @Override
    public int compareTo(ScoringResult other) {
        // The group name decides first, and the creation date only breaks ties. Dates are compared
        // as text, so the order is chronological only when the date strings sort that way (e.g.
        // yyyy-MM-dd).
        int result = compare(mScoringGroupName, other.mScoringGroupName);
        if (result == 0) {
            result = compare(mCreatedDate, other.mCreatedDate);
        }
        return result;
    }

    private static int compare(String a, String b) {
        // Null vs null gives 0, null vs "B" gives -1, "B" vs null gives 1. Otherwise
        // String.compareTo is used, which is case-sensitive, so "Zeta" sorts before "alpha".
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
}
