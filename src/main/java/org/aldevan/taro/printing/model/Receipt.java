/*
 * Holds the three parts of a receipt and joins them into one text. The lists are stored as passed,
 * not copied, and the text is built again on each toString call.
 */
package org.aldevan.taro.printing.model;

import java.util.List;

/**
 * A receipt: the printable answers, the scores and the time it was made. Its text, as shown on
 * screen and printed, is toString().
 */
public class Receipt {

    private final String mTimeStamp;
    private final List<String> mAnswers;
    private final List<String> mScoringResults;

    public Receipt(String timeStamp, List<String> answers, List<String> scoringResults) {
        mTimeStamp = timeStamp;
        mAnswers = answers;
        mScoringResults = scoringResults;
    }

    /**
     * One answer a line, then a blank line and one score a line (when there are scores), then a
     * blank line and the time stamp.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (String answer : mAnswers) {
            text.append(answer).append('\n');
        }
        // Skipping this block when there are no scores keeps the text from getting two blank lines
        // in a row before the time stamp. For example, answers ["A","B"] with no scores give
        // "A\nB\n\n" followed by the stamp.
        if (!mScoringResults.isEmpty()) {
            text.append('\n');
            for (String scoringResult : mScoringResults) {
                text.append(scoringResult).append('\n');
            }
        }
        // No newline follows the stamp, so the text ends on it. Answers ["A"] and scores ["S"]
        // give "A\n\nS\n\n" followed by the stamp.
        text.append('\n').append(mTimeStamp);
        return text.toString();
    }
}
