/*
 * Holds the scoring groups the server sends for one survey version together with its printing
 * flag, and can be built either by Gson or by hand.
 */
package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents scoring groups data for the specific survey version
 * like its ID and printing mode enabled.
 */
public class SurveyVersion {
	
	@SerializedName("surveyVersionId")
	private String mSurveyVersionID;
	
	@SerializedName("isPrintingEnabled")
	private boolean mPrintingEnabled;
	
	@SerializedName("scoringGroups")
	private List<ScoringGroup> mScoringGroupList;

	public SurveyVersion(String surveyVersionID, boolean printingEnabled,
			List<ScoringGroup> scoringGroupList) {
		
		mSurveyVersionID = surveyVersionID;
		mPrintingEnabled = printingEnabled;
		mScoringGroupList = scoringGroupList;
	}
	
	/**
	 * Builds an instance without scoring groups, so getScoringGroups returns null for it.
	 */
	public static SurveyVersion forSave(String surveyVersionID, boolean printingEnabled) {
		
		return new SurveyVersion(surveyVersionID, printingEnabled, null);
	}
	
	public String getSurveyVersionID() {
		return mSurveyVersionID;
	}
	
	public List<ScoringGroup> getScoringGroups() {
		return mScoringGroupList;
	}
	
	public boolean isPrintingEnabled() {
		return mPrintingEnabled;
	}
	
	/**
	 * Integer form of the printing flag: 1 when enabled, 0 otherwise.
	 */
	public int getPrintingEnabled() {
		return isPrintingEnabled() ? 1 : 0;
	}

}
