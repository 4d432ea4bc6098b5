/*
 * Gson record tying a score amount to the option that earns it. The option arrives nested, with
 * its question inside it.
 */
package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped score a scoring group gives when its option is chosen.
 */
public class ScoreValue {

    @SerializedName("id")
    private String mScoringValueID;

    /**
     * Whole number. A missing value stays 0, and a JSON number with a fraction makes Gson throw.
     */
    @SerializedName("value")
    private int mValue;

    @SerializedName("option")
    private Option mOption;

    public String getScoringValueID() {
        return mScoringValueID;
    }

    public void setScoringValueID(String scoringValueID) {
        mScoringValueID = scoringValueID;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public Option getOption() {
        return mOption;
    }

    public void setOption(Option option) {
        mOption = option;
    }
}
