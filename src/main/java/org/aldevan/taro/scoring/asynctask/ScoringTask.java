/*
 * Runs survey scoring on a worker thread and passes the results to a FormEntryActivity listener.
 * onPreExecute reads the question list on the calling thread before the background work starts.
 * doInBackground scores the first ScoringGroup list passed to execute against that question list.
 * onPostExecute hands the result list to the listener on the UI thread.
 */
package org.aldevan.taro.scoring.asynctask;

import android.os.AsyncTask;

import java.util.List;

import org.aldevan.taro.activities.FormEntryActivity;
import org.aldevan.taro.scoring.logic.ScoringLogic;
import org.aldevan.taro.scoring.model.FormQuestion;
import org.aldevan.taro.scoring.model.ScoringGroup;
import org.aldevan.taro.scoring.model.ScoringResult;

public class ScoringTask extends AsyncTask<List<ScoringGroup>, Void, List<ScoringResult>> {

	private ScoringLogic mScoringLogic;
	private FormEntryActivity.OnScoringCalculated mOnScoringCalculated;
	private List<FormQuestion> mFormQuestions;
	
	public ScoringTask(FormEntryActivity.OnScoringCalculated taskListener) {
		super();
		mOnScoringCalculated = taskListener;
		mScoringLogic = new ScoringLogic();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mFormQuestions = mScoringLogic.getQuestionList();
	}

	@Override
	protected List<ScoringResult> doInBackground(List<ScoringGroup>... params) {
		// Only params[0] is used, so any extra lists passed to execute are ignored, and calling
		// execute with no argument fails with an index error.
		return mScoringLogic.calculateScoreForSurvey(params[0], mFormQuestions);
	}

	@Override
	protected void onPostExecute(List<ScoringResult> scoringResults) {
		super.onPostExecute(scoringResults);
		mOnScoringCalculated.onTaskCompleted(scoringResults);
	}

}
