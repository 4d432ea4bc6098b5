/*
 * A button click records this question's index on the shared form controller and starts any app
 * that handles the scan intent; the form screen then passes the scanned text to setBinaryData. The
 * answer lives only in the text view: setBinaryData and clearAnswer write it, and getAnswer reads
 * it back.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.application.Collect;

/**
 * A barcode question: its button opens a barcode scanner app, whose result is the answer.
 */
public class BarcodeWidget extends QuestionWidget implements IBinaryWidget {

    /**
     * The request code of the scanner's result, handled by the form entry's onActivityResult.
     */
    public static final int BARCODE_CAPTURE = 4;
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";

    private final Button mGetBarcodeButton;
    private final TextView mStringAnswer;

    public BarcodeWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);

        mGetBarcodeButton = new Button(context);
        mGetBarcodeButton.setText(context.getString(R.string.get_barcode));
        // A read-only question keeps showing its saved answer but can't be scanned again.
        mGetBarcodeButton.setEnabled(!prompt.isReadOnly());
        mGetBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scan();
            }
        });
        addAnswerView(mGetBarcodeButton);

        mStringAnswer = new TextView(context);
        mStringAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        if (prompt.getAnswerValue() != null) {
            mStringAnswer.setText(prompt.getAnswerText());
        }
        addAnswerView(mStringAnswer);
    }

    private void scan() {
        // Set before the launch so the returning result can be matched to this widget through
        // isWaitingForBinaryData.
        Collect.getInstance().getFormController().setIndexWaitingForData(mPrompt.getIndex());
        // The widget must be built with an Activity context, or the cast throws.
        try {
            ((Activity) getContext()).startActivityForResult(new Intent(SCAN_ACTION),
                    BARCODE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            // Cleared when no app can scan, so no widget stays marked as waiting.
            Collect.getInstance().getFormController().setIndexWaitingForData(null);
            Toast.makeText(getContext(), R.string.barcode_scanner_error, Toast.LENGTH_SHORT).show();
        }
    }

    public TextView getStringAnswerTextView() {
        return mStringAnswer;
    }

    @Override
    public IAnswerData getAnswer() {
        String text = mStringAnswer.getText().toString();
        // Empty text counts as no answer, so clearAnswer and a blank scan both give null.
        return text.isEmpty() ? null : new StringData(text);
    }

    @Override
    public void clearAnswer() {
        mStringAnswer.setText(null);
    }

    @Override
    public void setBinaryData(Object answer) {
        // The answer must be a String.
        mStringAnswer.setText((String) answer);
    }
}
