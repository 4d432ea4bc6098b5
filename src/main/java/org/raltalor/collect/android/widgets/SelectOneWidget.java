/*
 * Shows a single-choice question as one radio button per choice and reads the checked button back
 * as a SelectOneData. Each click goes to onButtonChecked, which leaves only the clicked button
 * checked, so subclasses override that method to react to a choice. The buttons list and mItems
 * share indexes, and getAnswer uses this to map the checked button back to its choice.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.SelectOneData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * A single-choice question: one radio button per choice, at most one checked.
 */
public class SelectOneWidget extends QuestionWidget {

    /**
     * One button per choice, in the choices' order. Public: the form screen restyles them.
     */
    public List<RadioButton> buttons;
    protected final List<SelectChoice> mItems;

    public SelectOneWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mItems = prompt.getSelectChoices();
        buttons = new ArrayList<RadioButton>();

        // Stays null when there is no stored answer; since equals(null) is false, no button starts
        // checked.
        String selected = null;
        if (prompt.getAnswerValue() != null) {
            selected = ((Selection) prompt.getAnswerValue().getValue()).getValue();
        }

        for (int i = 0; i < mItems.size(); i++) {
            final RadioButton button = new RadioButton(context);
            button.setText(prompt.getSelectChoiceText(mItems.get(i)));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
            // Ids start at 1: choice i gets id i + 1.
            button.setId(i + 1);
            button.setEnabled(!prompt.isReadOnly());
            button.setChecked(mItems.get(i).getValue().equals(selected));
            // A click listener rather than a change listener, so the setChecked calls made here
            // and in onButtonChecked do not trigger it.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonChecked(button);
                }
            });
            buttons.add(button);
            addAnswerView(button);
        }
    }

    /**
     * Leaves only the given button checked.
     */
    protected void onButtonChecked(RadioButton checked) {
        for (RadioButton button : buttons) {
            // Compares references, so exactly the given button stays checked even when two choices
            // share a label.
            button.setChecked(button == checked);
        }
    }

    @Override
    public IAnswerData getAnswer() {
        // Returns the first checked button's choice; gives null when none is checked, as after
        // clearAnswer.
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).isChecked()) {
                return new SelectOneData(new Selection(mItems.get(i)));
            }
        }
        return null;
    }

    @Override
    public void clearAnswer() {
        for (RadioButton button : buttons) {
            button.setChecked(false);
        }
    }
}
