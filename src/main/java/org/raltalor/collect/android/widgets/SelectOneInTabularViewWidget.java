/*
 * Holds a single-choice answer for a table cell and shows it as the label of one button. The
 * answer is read from the prompt at construction and changes only when clearAnswer sets it to
 * null. showAnswer must run after every change so the button text follows the answer.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;

/**
 * A single-choice question in a table cell: one button showing the chosen choice's label. The
 * answer is chosen in the cell's popup, which the table opens from the button; the cell keeps the
 * stored answer.
 */
public class SelectOneInTabularViewWidget extends QuestionWidget {

    private final Button mButton;
    private IAnswerData mAnswer;

    public SelectOneInTabularViewWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mAnswer = prompt.getAnswerValue();

        mButton = new Button(context);
        mButton.setEnabled(!prompt.isReadOnly());
        addAnswerView(mButton);
        showAnswer();
    }

    private void showAnswer() {
        String label = null;
        if (mAnswer != null) {
            // Casts the answer's value to a single Selection, then looks for the choice with the
            // same value to get its display text.
            String value = ((Selection) mAnswer.getValue()).getValue();
            for (SelectChoice choice : mPrompt.getSelectChoices()) {
                // The loop does not stop at a match; with duplicate values the last matching
                // choice's label wins.
                if (choice.getValue().equals(value)) {
                    label = mPrompt.getSelectChoiceText(choice);
                }
            }
        }
        // No answer, or a value that matches no choice, shows the select_answer text instead.
        mButton.setText(label != null ? label : getContext().getString(R.string.select_answer));
    }

    /**
     * The button the table opens the popup from.
     */
    public View getButton() {
        return mButton;
    }

    @Override
    public IAnswerData getAnswer() {
        return mAnswer;
    }

    @Override
    public void clearAnswer() {
        mAnswer = null;
        showAnswer();
    }
}
