package org.raltalor.collect.android.customization.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Basic utilities class used to manage images from disk device.
 *
 */
public class ImageUtils {
    private final static String TAG = ImageUtils.class.getSimpleName();

    /**
     * Maximum possible image size is 5MB.
     */
    public static final long MAX_PHOTO_SIZE = 5 * 1024 * 1024;

    /**
     * Instances can be created only by subclasses; all members are static.
     */
    protected ImageUtils() {
        //Empty
    }

    public static void resizeAndRotateImage(final String imageFilePath) {
        File imageFile = new File(imageFilePath);
        // The result of the File overload is discarded here.
        resizeAndRotateImage(imageFile);
    }

    /**
     * Resize and rotate image and write the result back to the file.
     *
     * @param imageFile to resize and rotate
     * @return true if image has been resized or rotated successfully
     */
    public static boolean resizeAndRotateImage(final File imageFile) {
        boolean processed = false;

        Matrix matrix = new Matrix();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        options.inTempStorage = new byte[16 * 1024];
        // These are deprecated flags that newer Android releases ignore.
        options.inPurgeable = true;
        options.inInputShareable = true;
        FileInputStream sourceImageFileInputStream = null;
        try {
            sourceImageFileInputStream = new FileInputStream(imageFile);
            BitmapFactory.decodeFileDescriptor(sourceImageFileInputStream.getFD(), null, options);

            // Detect the image size
            final int originalImageWidth = options.outWidth;
            final int originalImageHeight = options.outHeight;
            // Orientation uses the original size; a square image counts as landscape.
            final ResolutionLimits.ImageOrientation imageOrientation = ResolutionLimits
                    .getImageOrientation(originalImageWidth, originalImageHeight);

            // Calculate a power of 2 sample size that keeps the image at most 1.2 megapixels
            int scale = 1;
            // outWidth and outHeight are still the original size here. Example: 4000x3000 =
            // 12,000,000; scale 2 gives 3,000,000 and scale 4 gives 750,000, so inSampleSize is 4.
            while (options.outWidth * options.outHeight * (1 / Math.pow(scale, 2)) > 1200000) {
                scale *= 2;
            }
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;

            // Load the image with the desired sample size
            final Bitmap sourceImage = BitmapFactory.decodeStream(sourceImageFileInputStream, null,
                    options);

            // Check if we need to resize the image
            switch (imageOrientation) {
                case LANDSCAPE:
                    // After the full decode, outWidth holds the sampled width. Example: 640/1000 =
                    // 0.64 scales a 1000 px sampled width to 640. The threshold, however, is
                    // checked against the original width.
                    processed = processLandscapeImage(originalImageWidth, options.outWidth, matrix);
                    break;
                case PORTRAIT:
                    processed = processPortraitImage(originalImageHeight, options.outHeight, matrix);
                    break;
            }

            // Check if we need to rotate the image
            processed |= processRotating(imageFile, matrix);

            // Finally apply the calculations
            if (processed) {
                // The scale is uniform, so its order relative to the rotation does not affect the
                // result.
                final Bitmap destinationImage = Bitmap.createBitmap(sourceImage, 0, 0,
                        options.outWidth, options.outHeight, matrix, true);
                FileOutputStream destinationImageFileOutputStream = null;
                try {
                    destinationImageFileOutputStream = new FileOutputStream(imageFile);
                    // The file is overwritten as JPEG whatever its format was. Bitmap.compress
                    // writes no EXIF, so the rotation must be baked into the pixels.
                    destinationImage.compress(Bitmap.CompressFormat.JPEG, 100,
                            destinationImageFileOutputStream);
                } finally {
                    if (sourceImage != null) {
                        sourceImage.recycle();
                    }
                    if (destinationImage != null) {
                        destinationImage.recycle();
                    }
                    if (destinationImageFileOutputStream != null) {
                        destinationImageFileOutputStream.close();
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } finally {
            // Closed whether or not the image was processed.
            if (sourceImageFileInputStream != null) {
                try {
                    sourceImageFileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return processed;
    }

    private static boolean processLandscapeImage(final int originalImageWidth, int scaledImageWidth,
                                                 Matrix matrix) {
        boolean processed = false;
        // Images whose longer side (width, for landscape) is at most 640 keep their size.
        if (originalImageWidth > 640) {
            final float newResolutionScale = 640f / scaledImageWidth;
            matrix.preScale(newResolutionScale, newResolutionScale);
            processed = true;
        }

        return processed;
    }

    private static boolean processPortraitImage(final int originalImageHeight, int scaledImageHeight,
                                                Matrix matrix) {
        boolean processed = false;
        if (originalImageHeight > 640) {
            final float newResolutionScale = 640f / scaledImageHeight;
            matrix.preScale(newResolutionScale, newResolutionScale);
            processed = true;
        }

        return processed;
    }

    private static boolean processRotating(final File photoFile, Matrix matrix) {
        boolean processed = false;
        final int rotateDegree = determineRotateDegree(photoFile);
        // Only 90, 180 and 270 trigger a rotation. Normal, missing and mirrored orientations give
        // 0.
        if (rotateDegree > 0) {
            matrix.postRotate(rotateDegree);
            processed = true;
        }

        return processed;
    }

    /**
     * The signature is decoded at full size and forced to 445x240 whatever its aspect ratio, then
     * the file is overwritten as JPEG.
     */
    public static void resizeSignatureImage(final String signatureFilePath) {
        final File signatureFile = new File(signatureFilePath);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = new byte[16 * 1024];
        options.inPurgeable = true;
        options.inInputShareable = true;

        FileOutputStream destinationSignatureFileOutputStream = null;
        Bitmap sourceSignature;
        FileInputStream sourceSignatureFileInputStream;

        Bitmap destinationSignature;
        try {
            sourceSignatureFileInputStream = new FileInputStream(signatureFile);
            sourceSignature = BitmapFactory.decodeStream(sourceSignatureFileInputStream, null,
                    options);
            destinationSignature = Bitmap.createScaledBitmap(sourceSignature, 445, 240, true);
            try {
                destinationSignatureFileOutputStream = new FileOutputStream(signatureFile);
                destinationSignature.compress(Bitmap.CompressFormat.JPEG, 100,
                        destinationSignatureFileOutputStream);
            } finally {
                if (sourceSignature != null) {
                    sourceSignature.recycle();
                }
                if (destinationSignature != null) {
                    destinationSignature.recycle();
                }
                sourceSignatureFileInputStream.close();
                if (destinationSignatureFileOutputStream != null) {
                    destinationSignatureFileOutputStream.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    private static int determineRotateDegree(final File originalFile) {
        int rotateDegree = 0;

        try {
            final ExifInterface exifInterface = new ExifInterface(originalFile.getAbsolutePath());
            // When the orientation tag is missing, it counts as normal.
            final int rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateDegree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateDegree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateDegree = 270;
                    break;
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return rotateDegree;
    }

    public static void unbindDrawablesAndHideKeyboard(final View view, final Context context) {
        // A detached view has no window token. Hiding the keyboard is skipped then, but unbinding
        // still happens.
        if (view.getWindowToken() != null) {
            final InputMethodManager inputManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager
                    .hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        unbindDrawablesFromView(view);
    }

    /**
     * Unbind drawables from view to avoid their leaks.
     *
     * Children of view groups other than adapter views are removed as well.
     *
     * @param view to be unbinded
     */
    public static void unbindDrawablesFromView(final View view) {
        if (view.getBackground() != null) {
            // Clearing the callback drops the drawable's reference back to the view.
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            // Children are unbound before they are removed below.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawablesFromView(((ViewGroup) view).getChildAt(i));
            }

            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children are left in place.
            if (!(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    public static Bitmap decodeBitmapFromResource(Resources res, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Default options decode at full size with no sampling.
        return BitmapFactory.decodeResource(res, resourceId, options);
    }

    /**
     * Decode a bitmap from resources, sampled down according to the requested size.
     *
     * @param res resources to decode from
     * @param resourceId id of the bitmap resource
     * @param reqWidth the requested width of the resulting bitmap
     * @param reqHeight the requested height of the resulting bitmap
     * @return the decoded bitmap
     */
    public static Bitmap decodeBitmapFromResource(Resources res, int resourceId, int reqWidth,
                                                  int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This call returns no bitmap; it only fills outWidth and outHeight.
        BitmapFactory.decodeResource(res, resourceId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resourceId, options);
    }

    /**
     * Calculate sample size (resizing) of an image.
     *
     * This implementation takes the smaller of the rounded ratios of the
     * bitmap's height and width to the requested height and width.
     * This implementation does not ensure a power of 2 is returned
     * for inSampleSize which can be faster when decoding but results in a
     * larger bitmap which isn't as useful for caching purposes.
     *
     * @param options width and height of bitmap
     * @param reqWidth requested width of resulting bitmap
     * @param reqHeight requested height of resulting bitmap
     * @return sample size to be set to decode bitmap
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        int heightRatio;
        int widthRatio;
        // Example: 2000x1000 requested at 500x500 gives ratios 2 and 4, so 2 is used, yielding
        // 1000x500. A ratio that rounds to 0 is treated by BitmapFactory as 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            heightRatio = Math.round((float) height / (float) reqHeight);
            widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Run Garbage Collector.
     * Useful after destroy of bitmaps.
     */
    public static void runGarbageCollector() {
        // This blocks the calling thread for one second.
        System.gc();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Group of operations on image orientation selected for the given image.
     */
    private static final class ResolutionLimits {

        /**
         * Detect image orientation.
         *
         * @param width image width
         * @param height image height
         * @return orientation for the given image resolution
         */
        public static ImageOrientation getImageOrientation(final int width, final int height) {
            return width >= height ? ImageOrientation.LANDSCAPE : ImageOrientation.PORTRAIT;
        }

        private enum ImageOrientation {
            PORTRAIT,
            LANDSCAPE
        }
    }
}
