/*
 * Reads and writes the scoring database through the ScoringSQLiteHelper held by TaroDBOpenHelper.
 * Writes pass whole server responses or lists of survey versions to the helper. Reads rebuild the
 * object graph from the top down: a survey version row leads to its scoring groups, each group
 * leads to its score values, each value to one option, and each option to one question. Each
 * level, and each row within it, runs its own query with its own cursor. Every cursor is closed in
 * a finally block, and a lookup that finds nothing yields null or an empty list instead of
 * throwing.
 */
package org.aldevan.taro.scoring.dao;

import android.database.Cursor;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.scoring.databases.ScoringSQLiteHelper;
import org.aldevan.taro.scoring.model.Option;
import org.aldevan.taro.scoring.model.Question;
import org.aldevan.taro.scoring.model.ScoreValue;
import org.aldevan.taro.scoring.model.ScoringGetResponse;
import org.aldevan.taro.scoring.model.ScoringGroup;
import org.aldevan.taro.scoring.model.SurveyVersion;

public class ScoringDAO {

	/**
	 * Selection template for a single-column equality: String.format(FORMAT, "id") gives "id = ?",
	 * and the value is supplied separately as a bound argument.
	 */
	public static final String FORMAT = "%s = ?";
	private ScoringSQLiteHelper mScoringSQLiteHelper;
	
	public ScoringDAO() {
		// The helper comes from the TaroDBOpenHelper singleton, so every DAO instance shares one
		// helper and its cached insert statements.
		mScoringSQLiteHelper = TaroDBOpenHelper.getInstance().getScoringSQLiteHelper();
	}
	
	/**
	 * Saves response of Get Scoring groups to database
	 * @param getResponse
	 */
	public void saveScoringGroup(ScoringGetResponse getResponse) {
		mScoringSQLiteHelper.insertScoringGroupResponse(mScoringSQLiteHelper.getWritableDatabase(), getResponse);
	}
	
	/**
	 * Saves the survey versions that were sent to the server for a scoring request.
	 * 
	 * Survey versions from the request that are missing from the response are added with printing disabled,
	 * so that survey versions without scoring groups are stored as well.
	 * @param surveysVersionsIds
	 * @param scoringGetResponse
	 */
	public void saveSurveysVersionsUsedForRequest(List<String> surveysVersionsIds, ScoringGetResponse scoringGetResponse) {
		// Entries are added to a new list, so the list returned by the response is never changed
		// here.
		List<SurveyVersion> surveyVersions = new ArrayList<SurveyVersion>();
		surveyVersions.addAll(scoringGetResponse.getSurveyVersions());
		for(final String surveyVersionId : surveysVersionsIds) {
			// The scan covers the growing list, so an id repeated in surveysVersionsIds is added
			// only once. For a request of [A, B, B] and a response holding A, the result is A from
			// the response, then a single B with printing disabled.
			boolean present = Iterables.any(surveyVersions, new Predicate<SurveyVersion>() {
				@Override
				public boolean apply(SurveyVersion input) {
					return surveyVersionId.equals(input.getSurveyVersionID());
				}
			});
			
			if(!present) {
				surveyVersions.add(SurveyVersion.forSave(surveyVersionId, false));
			}
		}
		
		mScoringSQLiteHelper.insertSurveyVersionsUsedForRequest(surveyVersions);
	}
	
	/**
	 * Get survey with its scoring groups
	 * @param surveyId
	 * @return survey version with its scoring groups, or null if it is not stored
	 */
	public SurveyVersion getSurveyVersionScoringData(String surveyId) {
		// Stays null when no survey_version row has this id.
		SurveyVersion surveyVersion = null;
		
		final String selection = String.format(FORMAT, "id");
		final String[] selectionArgs = {surveyId};
		final String[] projection = { "printing_enabled" };
		
		SQLiteDatabase readableDatabase = mScoringSQLiteHelper.getReadableDatabase();
		Cursor cursor = readableDatabase.query("survey_version", projection, selection, selectionArgs, null, null, null);
		try {
			// Only the first matching row is read, because an id names a single survey version.
			if(cursor != null && cursor.moveToFirst()) {
				int printingEnabledColumnIndex = cursor.getColumnIndex("printing_enabled");
				
				int printingEnabledAsInt = cursor.getInt(printingEnabledColumnIndex);
				// The flag is stored as an integer: 1 gives true, 0 gives false, and any positive
				// value counts as enabled.
				boolean printingEnabled = printingEnabledAsInt > 0;
				List<ScoringGroup> scoringGroups = getScoringGroupForSurvey(surveyId);
				
				if(scoringGroups == null) {
					scoringGroups = Collections.emptyList();
				}
				
				surveyVersion = new SurveyVersion(surveyId, printingEnabled, scoringGroups);
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return surveyVersion;
	}
	
	/**
	 * Returns every scoring_group row whose survey_version_id matches, each with its score values
	 * loaded. An unknown id gives an empty list, never null.
	 */
	public List<ScoringGroup> getScoringGroupForSurvey(String surveyId) {
		
		List<ScoringGroup> scoringGroupList = new ArrayList<ScoringGroup>();
		
		final String selection = String.format(FORMAT, "survey_version_id");
		final String[] selectionArgs = {surveyId};
		
		SQLiteDatabase readableDatabase = mScoringSQLiteHelper.getReadableDatabase();
		Cursor cursor = readableDatabase.query("scoring_group", null, selection, selectionArgs, null, null, null);
		
		try {
			if(cursor != null) {
				// Each row here starts the nested queries for score values, then options, then
				// questions, so one group costs several extra cursors.
				while(cursor.moveToNext()) {
					
					int sGroupIDIndex = cursor.getColumnIndex("s_group_id");
					int captionIndex = cursor.getColumnIndex("caption");
					int isPPIIndex = cursor.getColumnIndex("is_PPI");
					int createdDateIndex = cursor.getColumnIndex("created_date");
					
					String sGroupID = cursor.getString(sGroupIDIndex);
					String caption = cursor.getString(captionIndex);
					int isPPI = cursor.getInt(isPPIIndex);
					String createdDate = cursor.getString(createdDateIndex);
					
					
					ScoringGroup scoringGroup = new ScoringGroup();
					scoringGroup.setScoringGroupID(sGroupID);
					scoringGroup.setCaption(caption);
					scoringGroup.setIsPPI(isPPI);
					scoringGroup.setCreatedDate(createdDate);
					
					// The group's values are loaded before the group is added, so callers receive
					// a fully populated group.
					scoringGroup.setScoreValues(getScoreValueByScoringGroupID(sGroupID));
					scoringGroupList.add(scoringGroup);
					
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return scoringGroupList;
	}
	
	/**
	 * Collects the score_value rows of one group. Each row's option_id is resolved to a full
	 * Option, which is null when no option row matches.
	 */
	private List<ScoreValue> getScoreValueByScoringGroupID(String scoringGroupID) {
		List<ScoreValue> scoreValueList = new ArrayList<ScoreValue>();
		
		final String selection = String.format(FORMAT, "s_group_id");
		final String[] selectionArgs = {scoringGroupID};
		
		SQLiteDatabase readableDatabase = mScoringSQLiteHelper.getReadableDatabase();
		Cursor cursor = readableDatabase.query("score_value", null, selection, selectionArgs, null, null, null);
		
		try {
			
			if(cursor != null) {
				while (cursor.moveToNext()) {
					int valueIndex = cursor.getColumnIndex("value");
					int sValueIDIndex = cursor.getColumnIndex("s_value_id");
					int optionIDIndex = cursor.getColumnIndex("option_id");
					
					ScoreValue scoreValue = new ScoreValue();
					scoreValue.setValue(cursor.getInt(valueIndex));
					scoreValue.setScoringValueID((cursor.getString(sValueIDIndex)));
					scoreValue.setOption(getOptionByOptionID(cursor.getString(optionIDIndex)));
					
					scoreValueList.add(scoreValue);
				}
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return scoreValueList;
	}
	
	/**
	 * Fetches the first option row with this id and attaches its question. Returns null when no
	 * row is found.
	 */
	private Option getOptionByOptionID(String optionID) {
		Option option = null;
		final String selection = String.format(FORMAT, "option_id");
		final String[] selectionArgs = {optionID};
		
		SQLiteDatabase readableDatabase = mScoringSQLiteHelper.getReadableDatabase();
		Cursor cursor = readableDatabase.query("option", null, selection, selectionArgs, null, null, null);
		
		try {
			
			if(cursor != null && cursor.moveToFirst()) {
				int nameIndex = cursor.getColumnIndex("name");
				int optionIDIndex = cursor.getColumnIndex("option_id");
				int questionIDIndex = cursor.getColumnIndex("question_id");
				
				option = new Option();
				option.setName(cursor.getString(nameIndex));
				option.setQuestionID(cursor.getString(questionIDIndex));
				option.setOptionID(cursor.getString(optionIDIndex));
				// question_id is used twice: it is stored as a plain id and it is used to load the
				// Question. That Question is null if no question row has the id.
				option.setQuestion(getQuestionByID(cursor.getString(questionIDIndex)));
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return option;
	}
	
	/**
	 * Fetches the first question row with this id, or returns null when none exists. The position
	 * columns are read back as ints.
	 */
	private Question getQuestionByID(String questionID) {
		Question question = null;
		final String selection = String.format(FORMAT, "question_id");
		final String[] selectionArgs = {questionID};

		SQLiteDatabase readableDatabase = mScoringSQLiteHelper.getReadableDatabase();
		Cursor cursor = readableDatabase.query("question", null, selection, selectionArgs, null, null, null);

		try {
			if(cursor != null && cursor.moveToFirst()) {
				int positionIndex = cursor.getColumnIndex("position");
				int questionIDIndex = cursor.getColumnIndex("question_id");
				int nameIndex = cursor.getColumnIndex("name");
				int sectionPositionIndex = cursor.getColumnIndex("section_position");
				
				question = new Question();
				question.setQuestionID(cursor.getString(questionIDIndex));
				question.setPosition(cursor.getInt(positionIndex));
				question.setQuestionName(cursor.getString(nameIndex));
				question.setSectionPosition(cursor.getInt(sectionPositionIndex));
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return question;
	}
	
	
	/**
	 * Lists the id of every stored survey version in the order the table returns them. The list is
	 * empty when no survey version is saved.
	 */
	public List<String> getSurveysVersions() {
		List<String> surveyIDs = new ArrayList<String>();
		final String[] projection = {"id"};
		SQLiteDatabase readableDatabase = mScoringSQLiteHelper.getReadableDatabase();
        Cursor cursor = readableDatabase.query("survey_version", projection, null, null, null, null, null);
        
        try {
        	if(cursor != null) {
        		while(cursor.moveToNext()) {
        			int idIndex = cursor.getColumnIndex("id");
        			surveyIDs.add(cursor.getString(idIndex));
        		}
        	}
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
        }
		
		return surveyIDs;
	}
	
}
