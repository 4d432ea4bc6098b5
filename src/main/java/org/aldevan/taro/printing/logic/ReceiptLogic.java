package org.aldevan.taro.printing.logic;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.forms.model.FormQuestionAnswer;
import org.aldevan.taro.forms.model.domain.QuestionMetadata;
import org.aldevan.taro.printing.utils.DateTimeDisplay;
import org.aldevan.taro.scoring.model.ScoringResult;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.SelectMultiData;
import org.javarosa.core.model.data.helper.Selection;
import org.joda.time.DateTime;

/**
 * Business logic for creating and displaying receipt
 */
public class ReceiptLogic {

    private final Context mContext;
    private final List<FormQuestionAnswer> mAllAnswers;
    private final List<QuestionMetadata> mQuestionsMetadata;

    /**
     * Constructor
     * @param context Application context
     * @param allAnswers List of survey questions and answers
     * @param questionsMetadata Metadata of questions part of which should be included in the receipt
     */
    public ReceiptLogic(Context context, List<FormQuestionAnswer> allAnswers, List<QuestionMetadata> questionsMetadata) {
        mContext = context;
        mAllAnswers = allAnswers;
        mQuestionsMetadata = questionsMetadata;
    }

    /**
     * From all answers extract and get only those that are intended to be included in the receipt
     * @return List of answers ready to be printed on a receipt
     */
    public List<String> getAnswersForReceipt() {
        // Keeps the form's order. An answer is kept only if it has an answer and its name matches
        // a metadata entry flagged for printing; each answer is added at most once, even with
        // duplicate metadata.
        List<FormQuestionAnswer> result = new ArrayList<>();
        for (FormQuestionAnswer question : mAllAnswers) {
            if (question.hasAnswer() && validateQuestion(question, mQuestionsMetadata)) {
                result.add(question);
            }
        }
        return convertAnswersToReceiptFormat(result);
    }

    /**
     * Convert answers to a receipt displayable format
     * @param questions List of questions with answers to questions that will be part of a receipt
     * @return List of questions and answers prepared for display on a receipt
     */
    public List<String> convertAnswersToReceiptFormat(List<FormQuestionAnswer> questions) {
        // Produces one string per question in the same order, so the output index matches the
        // input index. An unanswered question becomes an empty string.
        List<String> answersToBePrinted = new ArrayList<>();
        for (FormQuestionAnswer formQuestionAnswer : questions) {
            if (!formQuestionAnswer.hasAnswer()) {
                answersToBePrinted.add("");
            } else {
                // A single choice prints the answer text, a date and a date-time go through
                // DateTimeDisplay, and a choice list prints a comma-separated list of choices. Any
                // other type falls back to the value's display text.
                switch (formQuestionAnswer.getDataType()) {
                    case Constants.DATATYPE_CHOICE:
                        answersToBePrinted.add(formQuestionAnswer.getAnswer().getText());
                        break;
                    case Constants.DATATYPE_DATE:
                        IAnswerData dateAnswer = formQuestionAnswer.getAnswer().getValue();
                        DateTime date = new DateTime(dateAnswer.getValue());
                        answersToBePrinted.add(DateTimeDisplay.toReceiptDateFormat(mContext, date));
                        break;
                    case Constants.DATATYPE_DATE_TIME:
                        IAnswerData dateTimeAnswer = formQuestionAnswer.getAnswer().getValue();
                        DateTime dateTime = new DateTime(dateTimeAnswer.getValue());
                        answersToBePrinted.add(DateTimeDisplay.toReceiptDateTimeFormat(mContext, dateTime));
                        break;
                    case Constants.DATATYPE_CHOICE_LIST:
                        String[] selectionsLabels;
                        // For SelectMultiData the choice labels are used. Otherwise the answer
                        // text is split on single spaces, e.g. "a b c" prints as "a, b, c";
                        // consecutive spaces give empty items.
                        if (formQuestionAnswer.getAnswer().getValue() instanceof SelectMultiData) {
                            SelectMultiData multiSelectAnswerData = (SelectMultiData) formQuestionAnswer.getAnswer().getValue();
                            List<Selection> selectionsList = (List<Selection>) multiSelectAnswerData.getValue();
                            selectionsLabels = new String[selectionsList.size()];
                            for (int i = 0; i < selectionsList.size(); i++) {
                                selectionsLabels[i] = selectionsList.get(i).choice.getLabelInnerText();
                            }
                        }
                        else
                        {
                            selectionsLabels = formQuestionAnswer.getAnswer().getText().split(" ");
                        }
                        answersToBePrinted.add(TextUtils.join(", ", selectionsLabels));
                        break;
                    default:
                        answersToBePrinted.add(formQuestionAnswer.getAnswer().getValue().getDisplayText());
                        break;
                }
            }
        }
        return answersToBePrinted;
    }

    /**
     * Convert Score A, B, etc. to a displayable format
     * @param scoringResults List of calculated scores
     * @return List of score "titles" and calculated values
     */
    public List<String> convertScoringResultsToReceiptFormat(List<ScoringResult> scoringResults) {
        List<String> scoringResultsToBePrinted = new ArrayList<>();
        for (ScoringResult scoringResult : scoringResults) {
            // Formats the group name, one space, then the score, e.g. group "Score A" with score
            // 12 prints "Score A 12".
            scoringResultsToBePrinted.add(scoringResult.getScoringGroupName() + " " + scoringResult.getScore());
        }
        return scoringResultsToBePrinted;
    }

    /**
     * Check if an answer exists in the present metadata, and hence should be displayed
     * @param formQuestion Question
     * @param questionsMetadata Metadata
     * @return true if it should be displayed, false otherwise
     */
    private static boolean validateQuestion(FormQuestionAnswer formQuestion, List<QuestionMetadata> questionsMetadata) {
        // Matching is an exact, case-sensitive name comparison against entries with isPrint() set.
        // The scan is linear, so filtering costs answers times metadata comparisons.
        boolean result = false;
        for (QuestionMetadata questionMetadata : questionsMetadata) {
            if (questionMetadata.isPrint() && formQuestion.getQuestionName().equals(questionMetadata.getName())) {
                result = true;
                break;
            }
        }
        return result;
    }
}
