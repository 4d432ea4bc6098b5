/*
 * Lets the user draw a signature and keeps the picture's file name as the answer. A click on the
 * button records this question's index as waiting for data, then starts the drawing pad for a
 * result. The picture comes back later through setBinaryData, which stores the file and shows it.
 * mBinaryName is the only answer state: getAnswer, clearAnswer and the preview all read it.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.SignatureActivity;
import org.raltalor.collect.android.application.Collect;

/**
 * A signature question (an image question with the appearance "signature"): a button that opens
 * the drawing pad, and the signature drawn. The pad writes the picture to Collect.TMPFILE_PATH;
 * the form screen resizes it (request SIGNATURE_CAPTURE), moves it into the instance folder and
 * hands it over through setBinaryData. The answer is the picture's file name.
 */
public class SignatureWidget extends QuestionWidget implements IBinaryWidget {

    private final Button mSignButton;
    private final ImageView mImageView;
    /**
     * Null when there is no signature; otherwise the picture's file name, which
     * ImageWidget.showImage and softDelete take.
     */
    private String mBinaryName;

    public SignatureWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);

        mSignButton = new Button(context);
        mSignButton.setText(context.getString(R.string.sign_here));
        mSignButton.setEnabled(!prompt.isReadOnly());
        mSignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSignaturePad();
            }
        });
        addAnswerView(mSignButton);

        mImageView = new ImageView(context);
        mImageView.setAdjustViewBounds(true);
        addAnswerView(mImageView);

        if (prompt.getAnswerValue() != null) {
            // A stored answer's text is the picture's file name.
            mBinaryName = prompt.getAnswerText();
        }
        ImageWidget.showImage(mImageView, mBinaryName);
    }

    private void startSignaturePad() {
        Intent intent = new Intent(getContext(), SignatureActivity.class);
        // The pad is told where to write the picture through EXTRA_OUTPUT, the same key camera
        // intents use.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Collect.TMPFILE_PATH)));
        // Recorded before the pad starts, so the form knows which question is waiting when the
        // result arrives.
        Collect.getInstance().getFormController().setIndexWaitingForData(mPrompt.getIndex());
        ((Activity) getContext()).startActivityForResult(intent, FormEntryActivity.SIGNATURE_CAPTURE);
    }

    @Override
    public IAnswerData getAnswer() {
        // With no signature this gives null, so the question reads as unanswered.
        return mBinaryName == null ? null : new StringData(mBinaryName);
    }

    /**
     * The signature leaves the instance until the next save.
     */
    @Override
    public void clearAnswer() {
        ImageWidget.softDelete(mBinaryName);
        mBinaryName = null;
        ImageWidget.showImage(mImageView, null);
    }

    /**
     * @param answer the signature's File
     */
    @Override
    public void setBinaryData(Object answer) {
        // The current name is passed along with the new file, and the returned name replaces it.
        mBinaryName = ImageWidget.storeInInstanceFolder((File) answer, mBinaryName);
        ImageWidget.showImage(mImageView, mBinaryName);
    }
}
