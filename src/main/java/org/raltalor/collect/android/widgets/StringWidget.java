/*
 * Shows a text question as one edit field and turns its trimmed content into a StringData. A
 * read-only question has its field locked once, at construction. Subclasses reach the field
 * through mAnswer and can change how the text is read by overriding getAnswerText.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * A text question: one edit field.
 */
public class StringWidget extends QuestionWidget {

    protected final EditText mAnswer;
    private final boolean mReadOnly;

    public StringWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mReadOnly = prompt.isReadOnly();

        mAnswer = new EditText(context);
        mAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        // Plain text, with the keyboard capitalising the first letter of each sentence.
        mAnswer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (prompt.getAnswerValue() != null) {
            mAnswer.setText(prompt.getAnswerText());
        }
        if (mReadOnly) {
            // Disabled and unfocusable, so neither typing nor the keyboard can reach the field.
            disableInput();
        }
        addAnswerView(mAnswer);
    }

    @Override
    public IAnswerData getAnswer() {
        String text = getAnswerText();
        // Whitespace-only input trims to empty and gives null, the same as no answer.
        return text.isEmpty() ? null : new StringData(text);
    }

    /**
     * The text entered, trimmed.
     */
    protected String getAnswerText() {
        return mAnswer.getText().toString().trim();
    }

    @Override
    public void clearAnswer() {
        mAnswer.setText(null);
    }

    public void setAnswer(String answer) {
        mAnswer.setText(answer);
    }

    /**
     * Locks the field: the answer can't be changed any more.
     */
    public void disableInput() {
        mAnswer.setEnabled(false);
        mAnswer.setFocusable(false);
    }

    public boolean isAnswerFocused() {
        return mAnswer.isFocused();
    }

    public EditText getAnswerEditText() {
        return mAnswer;
    }

    /**
     * The prompt's flag as read at construction; a later call to disableInput does not change it.
     */
    public boolean isReadOnly() {
        return mReadOnly;
    }
}
