/*
 * The answer is only mBinaryName, a bare file name resolved against the folder of the form's
 * current instance path, so these helpers need a loaded form. Replaced and cleared pictures are
 * not deleted here but marked through MediaSoftDeleter; SaveToDiskTask commits those marks after a
 * successful save. The static helpers take all their state as arguments and the form controller.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;
import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.customization.utils.ImageUtils;
import org.raltalor.collect.android.customization.utils.MediaSoftDeleter;

/**
 * A picture question: a capture button, a choose button and the picture chosen. The form screen
 * finds the buttons by their tags and gives them their clicks (the camera, the file manager or the
 * gallery); the picture comes back through setBinaryData. The answer is the picture's file name in
 * the instance folder.
 */
public class ImageWidget extends QuestionWidget implements IBinaryWidget {

    /**
     * The form screen looks the buttons up by these tags.
     */
    private static final int CAPTURE_BUTTON_TAG = 9999998;
    private static final int CHOOSE_BUTTON_TAG = 9999999;
    /**
     * Bound in pixels for both sides of the preview, handed to calculateInSampleSize.
     */
    private static final int PREVIEW_SIZE = 240;

    private final Button mCaptureButton;
    /**
     * Public: a table cell hides it.
     */
    public View mChooseButton;
    private final ImageView mImageView;
    /**
     * The file name only, not a path; null when there is no picture.
     */
    private String mBinaryName;

    public ImageWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);

        mCaptureButton = new Button(context);
        mCaptureButton.setText(context.getString(R.string.capture_image));
        mCaptureButton.setTag(CAPTURE_BUTTON_TAG);
        // A read-only question disables both buttons but still shows its picture.
        mCaptureButton.setEnabled(!prompt.isReadOnly());
        addAnswerView(mCaptureButton);

        Button chooseButton = new Button(context);
        chooseButton.setText(context.getString(R.string.choose_image));
        chooseButton.setTag(CHOOSE_BUTTON_TAG);
        chooseButton.setEnabled(!prompt.isReadOnly());
        mChooseButton = chooseButton;
        addAnswerView(mChooseButton);

        mImageView = new ImageView(context);
        mImageView.setAdjustViewBounds(true);
        addAnswerView(mImageView);

        if (prompt.getAnswerValue() != null) {
            // The saved answer's text is taken as the file name.
            mBinaryName = prompt.getAnswerText();
        }
        showImage(mImageView, mBinaryName);
    }

    @Override
    public IAnswerData getAnswer() {
        return mBinaryName == null ? null : new StringData(mBinaryName);
    }

    /**
     * The picture leaves the instance until the next save.
     */
    @Override
    public void clearAnswer() {
        // Marked before the name is dropped, since the mark needs it.
        softDelete(mBinaryName);
        mBinaryName = null;
        showImage(mImageView, null);
    }

    /**
     * @param answer the picture's File; one outside the instance folder is moved into it. The
     *               picture it replaces leaves the instance until the next save.
     */
    @Override
    public void setBinaryData(Object answer) {
        // Passes the old name so it can be marked when the new file differs.
        mBinaryName = storeInInstanceFolder((File) answer, mBinaryName);
        showImage(mImageView, mBinaryName);
    }

    //--------------------------------------------------------------------------------------
    //  Shared with SignatureWidget
    //--------------------------------------------------------------------------------------

    static File getInstanceFolder() {
        return Collect.getInstance().getFormController().getInstancePath().getParentFile();
    }

    /**
     * Moves the file into the instance folder (where it stays when it is there already) and
     * soft-deletes the answer's previous file.
     *
     * @return the file's name in the instance folder
     */
    static String storeInInstanceFolder(File file, String previousName) {
        File folder = getInstanceFolder();
        // File.equals compares paths as written, so a relative or otherwise differently spelled
        // path to the same folder counts as outside and goes through the move.
        if (!folder.equals(file.getParentFile())) {
            File target = new File(folder, file.getName());
            folder.mkdirs();
            // A move, not a copy: after a successful rename the file is gone from where it came
            // from.
            file.renameTo(target);
            file = target;
        }
        // A picture stored under the same name as before has replaced the old file, so it is not
        // marked: retaking into a.jpg keeps a.jpg.
        if (previousName != null && !previousName.equals(file.getName())) {
            softDelete(previousName);
        }
        return file.getName();
    }

    static void softDelete(String name) {
        if (name != null) {
            // The full path in the instance folder is what gets marked.
            MediaSoftDeleter.getInstance().markLastFile(new File(getInstanceFolder(), name).getPath());
        }
    }

    /**
     * Shows the instance folder's picture of that name, scaled down; hides the view for none.
     */
    static void showImage(ImageView imageView, String name) {
        Bitmap bitmap = null;
        if (name != null) {
            String path = new File(getInstanceFolder(), name).getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without pixels, so the sample size can be
            // picked before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = ImageUtils.calculateInSampleSize(options, PREVIEW_SIZE, PREVIEW_SIZE);
            options.inJustDecodeBounds = false;
            // Null when the file is missing or can't be decoded, which hides the view.
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }
}
