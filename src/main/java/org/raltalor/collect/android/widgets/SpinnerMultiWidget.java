/*
 * Keeps a multiple-choice answer for a table cell and shows it as a button plus a line of chosen
 * labels. The answer is read from the prompt once and afterwards only cleared. showAnswer rebuilds
 * the label text, hides the line when there is no answer, and must run after each change. The
 * table reaches the button and the text view through their getters.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;

/**
 * A multiple-choice question in a table cell: a button, and below it the chosen choices' labels
 * as "Selected: a, b". The answers are chosen in the cell's popup, which the table opens from the
 * button; the cell keeps the stored answer.
 */
public class SpinnerMultiWidget extends QuestionWidget {

    private final Button mButton;
    private final TextView mSelectionText;
    private IAnswerData mAnswer;

    public SpinnerMultiWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mAnswer = prompt.getAnswerValue();

        mButton = new Button(context);
        mButton.setText(context.getString(R.string.select_answers));
        mButton.setEnabled(!prompt.isReadOnly());
        addAnswerView(mButton);

        mSelectionText = new TextView(context);
        addAnswerView(mSelectionText);
        showAnswer();
    }

    /**
     * A new answer is SelectMultiData, a restored one MultipleItemsData: both hold selections.
     */
    @SuppressWarnings("unchecked")
    private void showAnswer() {
        StringBuilder labels = new StringBuilder();
        // Labels follow the order of the stored selections, not the order of the choices.
        if (mAnswer != null) {
            for (Selection selection : (List<Selection>) mAnswer.getValue()) {
                for (SelectChoice choice : mPrompt.getSelectChoices()) {
                    // A selection whose value matches no choice adds nothing; one that matches two
                    // choices adds both labels.
                    if (choice.getValue().equals(selection.getValue())) {
                        // The separator is left out before the first label, so choices labelled A
                        // and B give "A, B".
                        labels.append(labels.length() == 0 ? "" : ", ").append(mPrompt.getSelectChoiceText(choice));
                    }
                }
            }
        }
        mSelectionText.setText(getContext().getString(R.string.selected_answers, labels.toString()));
        // An answer whose values match no label still shows the line, with an empty list after the
        // prefix.
        mSelectionText.setVisibility(mAnswer == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The button the table opens the popup from.
     */
    public View getButton() {
        return mButton;
    }

    /**
     * "Selected: " and the chosen labels, joined with ", ".
     */
    public TextView getSelectionTextTextView() {
        return mSelectionText;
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
