/*
 * Models one scoring group as parsed by Gson from the server response, with its caption, PPI flag,
 * creation date and the score values that count toward it. The boolean PPI flag also has integer
 * accessors that convert to and from 1 and 0.
 */
package org.aldevan.taro.scoring.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ScoringGroup {
	
	@SerializedName("id")
	private String mScoringGroupID;
	
	@SerializedName("caption")
	private String mCaption;
	
	@SerializedName("isPPI")
	private boolean mIsPPI;
	
	@SerializedName("createdDate")
	private String mCreatedDate;
	
	@SerializedName("scoreValues")
	private List<ScoreValue> mScoreValues;
	
	private String mSurveyVersionID;
	
	public String getScoringGroupID() {
		return mScoringGroupID;
	}

	public void setScoringGroupID(String scoringGroupID) {
		mScoringGroupID = scoringGroupID;
	}

	public String getCaption() {
		return mCaption;
	}

	public void setCaption(String caption) {
		mCaption = caption;
	}

	public boolean isPPI() {
		return mIsPPI;
	}
	
	public int getIsPPI() {
		
		return mIsPPI ? 1 : 0;
	}	

	/**
	 * Only 1 maps to true; 0, 2 or any other value gives false.
	 */
	public void setIsPPI(int isPPI) {
		
		mIsPPI = isPPI == 1 ? true : false;
	}

	public String getCreatedDate() {
		return mCreatedDate;
	}

	public void setCreatedDate(String createdDate) {
		mCreatedDate = createdDate;
	}

	public String getSurveyVersionID() {
		return mSurveyVersionID;
	}

	public void setSurveyVersionID(String surveyVersionID) {
		mSurveyVersionID = surveyVersionID;
	}

	public List<ScoreValue> getScoreValues() {
		return mScoreValues;
	}

	public void setScoreValues(List<ScoreValue> scoreValues) {
		mScoreValues = scoreValues;
	}	
}
