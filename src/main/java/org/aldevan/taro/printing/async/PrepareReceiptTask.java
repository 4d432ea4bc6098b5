/*
 * Builds a Receipt off the UI thread from a filled-in form. doInBackground reads every question
 * and answer from the FormController and keeps those that ReceiptLogic selects for printing. It
 * adds score lines only when scoring data allows it, then formats the time stamp. onPostExecute
 * hands the result, which may be null, to the listener on the UI thread. All inputs are fixed in
 * the constructor, so one task instance builds one receipt.
 */
package org.aldevan.taro.printing.async;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Collections;
import java.util.List;

import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.forms.logic.ODKForms;
import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.SurveyVersionMetadata;
import org.aldevan.taro.printing.logic.ReceiptLogic;
import org.aldevan.taro.printing.model.Receipt;
import org.aldevan.taro.printing.utils.DateTimeDisplay;
import org.aldevan.taro.scoring.logic.ScoringLogic;
import org.aldevan.taro.scoring.model.ScoringResult;
import org.aldevan.taro.scoring.model.SurveyVersion;
import org.raltalor.collect.android.logic.FormController;

/**
 * Prepares a Receipt
 */
public class PrepareReceiptTask extends AsyncTask<FormController, Void, Receipt> {

    private final Context mContext;
    /**
     * Called in onPostExecute with no null check, so it must not be null; it receives the Receipt
     * or null.
     */
    private final AsyncTaskListener mOnReceiptReady;
    private final SurveyVersionMetadata mSurveyVersionMetadata;
    private final SurveyVersion mSurveyVersionScoringData;
    /**
     * Formatted by DateTimeDisplay.toReceiptDateTimeFormat into the date and time printed on the
     * receipt.
     */
    private final long mTimeStamp;

    public PrepareReceiptTask(final Context context,
                              final SurveyVersionMetadata surveyVersionMetadata,
                              final SurveyVersion surveyVersionScoringData,
                              final long timeStamp,
                              final AsyncTaskListener onReceiptReady) {
        mOnReceiptReady = onReceiptReady;
        mContext = context;
        mTimeStamp = timeStamp;
        mSurveyVersionMetadata = surveyVersionMetadata;
        mSurveyVersionScoringData = surveyVersionScoringData;
    }

    @Override
    protected Receipt doInBackground(FormController... params) {
        // Stays null when no FormController was passed, and the listener gets that null.
        Receipt receipt = null;

        // Only the first argument is used; calling execute with no arguments would make this index
        // throw.
        FormController formController = params[0];
        if (formController != null) {
            // Get all questions and answers
            List<FormQuestionAnswer> answers = ODKForms.getQuestionList(formController);

            // Prepare receipt
            ReceiptLogic receiptLogic = new ReceiptLogic(mContext, answers, mSurveyVersionMetadata.getQuestionsMetadata());
            List<String> answersToBePrinted = receiptLogic.getAnswersForReceipt();
            // An empty list rather than null, so a receipt without scoring still gets a usable
            // score list.
            List<String> scoringResultsToBePrinted = Collections.emptyList();
            // Calculate score
            if (mSurveyVersionScoringData != null && mSurveyVersionScoringData.isPrintingEnabled()) {
                // Reached only when scoring data exists and its isPrintingEnabled flag is set;
                // otherwise the empty list above is kept.
                ScoringLogic scoringLogic = new ScoringLogic();
                List<ScoringResult> scoringResults = scoringLogic.calculateScoreForSurvey(mSurveyVersionScoringData.getScoringGroups(), scoringLogic.getQuestionList());
                scoringResultsToBePrinted = receiptLogic.convertScoringResultsToReceiptFormat(scoringResults);
            }
            String timeStamp = DateTimeDisplay.toReceiptDateTimeFormat(mContext, mTimeStamp);
            receipt = new Receipt(timeStamp, answersToBePrinted, scoringResultsToBePrinted);
        }
        return receipt;
    }


    @Override
    protected void onPostExecute(Receipt receipt) {
        super.onPostExecute(receipt);
        // Runs on the UI thread, passing the receipt, possibly null, as results[0].
        mOnReceiptReady.onTaskCompleted(receipt);
    }
}
