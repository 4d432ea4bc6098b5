/*
 * The constructor lays out the question text and, when present, the help text; subclasses call
 * addAnswerView after super, so their views always come below them. The prompt is kept for the
 * subclasses and for isWaitingForBinaryData, which ties the widget to the form controller's
 * pending request.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.application.Collect;

/**
 * The view of one question: its text, its help text when it has one, and below them the answer
 * views that each kind of question adds.
 */
public abstract class QuestionWidget extends LinearLayout {

    protected final FormEntryPrompt mPrompt;
    /**
     * Two units larger than the question text, read by subclasses for their answer text.
     */
    protected final int mAnswerFontsize;

    /**
     * Public: the form screen restyles them.
     */
    public TextView mQuestionText;
    /**
     * Null when the question has no help text.
     */
    public TextView mHelpText;
    /**
     * The layout of the answer views.
     */
    public LinearLayout.LayoutParams mLayout;

    public QuestionWidget(Context context, FormEntryPrompt prompt) {
        super(context);
        mPrompt = prompt;
        // The font size is read once here, so a later change only shows in widgets built after it.
        mAnswerFontsize = Collect.getQuestionFontsize() + 2;

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.TOP);
        setPadding(0, 7, 0, 0);

        mLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pixels, not dip.
        mLayout.setMargins(10, 0, 10, 0);

        mQuestionText = new TextView(context);
        mQuestionText.setText(prompt.getLongText());
        mQuestionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Collect.getQuestionFontsize());
        addView(mQuestionText, mLayout);

        String help = prompt.getHelpText();
        if (help != null && !help.isEmpty()) {
            mHelpText = new TextView(context);
            mHelpText.setText(help);
            // Three units smaller than the question text.
            mHelpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Collect.getQuestionFontsize() - 3);
            addView(mHelpText, mLayout);
        }
    }

    public FormEntryPrompt getPrompt() {
        return mPrompt;
    }

    /**
     * The answer shown, or null when there is none.
     */
    public abstract IAnswerData getAnswer();

    public abstract void clearAnswer();

    /**
     * True when the form waits for this question's answer from another activity (the form's index
     * waiting for data is this question's); serves the widgets that are IBinaryWidgets.
     */
    public boolean isWaitingForBinaryData() {
        // The prompt's index is the receiver, so a null waiting index is only passed as an
        // argument.
        return mPrompt.getIndex().equals(Collect.getInstance().getFormController().getIndexWaitingForData());
    }

    protected void addAnswerView(android.view.View view) {
        // Every answer view shares mLayout and is appended in call order.
        addView(view, mLayout);
    }
}
