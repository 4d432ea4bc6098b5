/*
 * Restricts the inherited text field to a signed number keyboard and reads its text as an int.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.IntegerData;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * A whole-number question. Text that is not a whole number counts as no answer.
 */
public class IntegerWidget extends StringWidget {

    public IntegerWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    @Override
    public IAnswerData getAnswer() {
        try {
            // "12.5", letters and values past the int range such as "2147483648" all fail to parse
            // and give null.
            return new IntegerData(Integer.parseInt(getAnswerText()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
