/*
 * Single-choice question that, once the parent has left only the clicked button checked, asks the
 * hosting Context to advance if it implements AdvanceToNextListener; any other Context keeps the
 * choice without moving on.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.widget.RadioButton;

import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.listeners.AdvanceToNextListener;

/**
 * A single-choice question (appearance "quick") that moves the form on to its next screen as soon
 * as a choice is checked.
 */
public class SelectOneAutoAdvanceWidget extends SelectOneWidget {

    public SelectOneAutoAdvanceWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
    }

    @Override
    protected void onButtonChecked(RadioButton checked) {
        // The super call runs first, so the choice is already recorded before the screen moves on.
        super.onButtonChecked(checked);
        if (getContext() instanceof AdvanceToNextListener) {
            ((AdvanceToNextListener) getContext()).advance();
        }
    }
}
