/*
 * Shows a multiple-choice question as one check box per choice and turns the checked boxes back
 * into an answer. The constructor first collects the values of any stored selections into a set.
 * It then builds one box per choice in the prompt's order, checking a box when its choice's value
 * is in that set. The box at index i of mCheckboxes and the choice at index i of mItems stay
 * paired, and getAnswer relies on this to map checked boxes back to choices.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.SelectMultiData;
import org.javarosa.core.model.data.helper.Selection;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * A multiple-choice question: one check box per choice.
 */
public class SelectMultiWidget extends QuestionWidget {

    /**
     * One check box per choice, in the choices' order. Public: the form screen restyles them.
     */
    public List<CheckBox> mCheckboxes;
    /**
     * Same order as mCheckboxes: index i of one list belongs to index i of the other.
     */
    private final List<SelectChoice> mItems;

    @SuppressWarnings("unchecked")
    public SelectMultiWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mItems = prompt.getSelectChoices();
        mCheckboxes = new ArrayList<CheckBox>();

        // A new answer is SelectMultiData, a restored one MultipleItemsData: both hold selections.
        Set<String> selected = new HashSet<String>();
        // With no stored answer the set stays empty and every box starts unchecked; the unchecked
        // cast assumes the answer's value is a list of Selection.
        if (prompt.getAnswerValue() != null) {
            for (Selection selection : (List<Selection>) prompt.getAnswerValue().getValue()) {
                selected.add(selection.getValue());
            }
        }

        for (int i = 0; i < mItems.size(); i++) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(prompt.getSelectChoiceText(mItems.get(i)));
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
            // Ids start at 1, so choice 0 gets id 1 and choice 2 gets id 3.
            checkBox.setId(i + 1);
            checkBox.setEnabled(!prompt.isReadOnly());
            checkBox.setChecked(selected.contains(mItems.get(i).getValue()));
            mCheckboxes.add(checkBox);
            addAnswerView(checkBox);
        }
    }

    @Override
    public IAnswerData getAnswer() {
        List<Selection> selections = new ArrayList<Selection>();
        for (int i = 0; i < mCheckboxes.size(); i++) {
            if (mCheckboxes.get(i).isChecked()) {
                selections.add(new Selection(mItems.get(i)));
            }
        }
        // When no box is checked this gives null rather than an empty SelectMultiData, so a
        // cleared question reads as unanswered.
        return selections.isEmpty() ? null : new SelectMultiData(selections);
    }

    @Override
    public void clearAnswer() {
        for (CheckBox checkBox : mCheckboxes) {
            checkBox.setChecked(false);
        }
    }
}
