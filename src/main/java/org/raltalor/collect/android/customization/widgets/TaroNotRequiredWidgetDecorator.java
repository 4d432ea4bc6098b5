/*
 * Shows an optional question as a button until the user chooses to answer it, then shows the
 * wrapped widget. The constructor hides the wrapped widget's question and help texts. It then
 * adds, in order, the button, a hidden text view holding the stored answer's display text, and the
 * wrapped widget. getAnswer depends on both the widget's visibility and the flag set from outside
 * through setAnswerEnteredByUser; only with both does the wrapped widget's answer replace the
 * stored one.
 */
package org.raltalor.collect.android.customization.widgets;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.widgets.QuestionWidget;

/**
 * Wraps the widget of a question that needs no answer and whose widget always shows a value: the
 * widget stays hidden behind an "enter an answer" button, so an untouched question stays
 * unanswered. Once the button is pressed, the widget's answer counts as soon as the user is taken to
 * have entered it (setAnswerEnteredByUser).
 */
public class TaroNotRequiredWidgetDecorator extends QuestionWidget {

    private final QuestionWidget mDecoratedWidget;
    private final Button mOptionalInputButton;
    private final TextView mStringAnswer;
    private boolean mAnswerEnteredByUser;

    public TaroNotRequiredWidgetDecorator(Context context, FormEntryPrompt prompt, QuestionWidget decoratedWidget) {
        super(context, prompt);
        mDecoratedWidget = decoratedWidget;
        mDecoratedWidget.mQuestionText.setVisibility(View.GONE);
        if (mDecoratedWidget.mHelpText != null) {
            mDecoratedWidget.mHelpText.setVisibility(View.GONE);
        }

        mOptionalInputButton = new Button(context);
        mOptionalInputButton.setText(context.getString(R.string.optional_answer));
        // A read-only question keeps the button disabled, so the user can't open its widget.
        mOptionalInputButton.setEnabled(!prompt.isReadOnly());
        mOptionalInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDecoratedWidget(true);
            }
        });
        addAnswerView(mOptionalInputButton);

        mStringAnswer = new TextView(context);
        // Kept hidden here; only its text is filled.
        mStringAnswer.setVisibility(View.GONE);
        if (prompt.getAnswerValue() != null) {
            mStringAnswer.setText(prompt.getAnswerValue().getDisplayText());
        }
        addAnswerView(mStringAnswer);

        addAnswerView(mDecoratedWidget);
        // An answer already stored opens the widget at once: reopening an instance that has a
        // value shows the widget, not the button.
        showDecoratedWidget(prompt.getAnswerValue() != null);
    }

    private void showDecoratedWidget(boolean show) {
        mDecoratedWidget.setVisibility(show ? View.VISIBLE : View.GONE);
        mOptionalInputButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public void setAnswerEnteredByUser(boolean answerEnteredByUser) {
        mAnswerEnteredByUser = answerEnteredByUser;
    }

    /**
     * The decorated widget's answer once it is shown and entered by the user; before that, the
     * answer already stored (null for a question never answered).
     */
    @Override
    public IAnswerData getAnswer() {
        // Both checks are needed, since the wrapped widget always shows some value; e.g. after the
        // button is pressed but before setAnswerEnteredByUser(true), the stored answer is still
        // returned.
        if (mAnswerEnteredByUser && mDecoratedWidget.getVisibility() == View.VISIBLE) {
            return mDecoratedWidget.getAnswer();
        }
        return mPrompt.getAnswerValue();
    }

    @Override
    public void clearAnswer() {
        mDecoratedWidget.clearAnswer();
        mStringAnswer.setText(null);
        // Resets the flag and goes back to the button, so getAnswer returns the prompt's stored
        // value until the user opens the widget and enters an answer again.
        mAnswerEnteredByUser = false;
        showDecoratedWidget(false);
    }

    public View getOptionalInputButton() {
        return mOptionalInputButton;
    }

    public View getDecoratedTaroWidget() {
        return mDecoratedWidget;
    }

    public TextView getStringAnswerTextView() {
        return mStringAnswer;
    }
}
