/*
 * Switches the inherited text field to a signed decimal keyboard and reads its text as a double.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.InputType;

import org.javarosa.core.model.data.DecimalData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;

/**
 * A decimal-number question. Text that is not a number counts as no answer.
 */
public class DecimalWidget extends StringWidget {

    public DecimalWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);
        mAnswer.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    public IAnswerData getAnswer() {
        try {
            // Surrounding spaces are ignored and "1e3" gives 1000.0; text that doesn't parse gives
            // null.
            return new DecimalData(Double.parseDouble(getAnswerText()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
