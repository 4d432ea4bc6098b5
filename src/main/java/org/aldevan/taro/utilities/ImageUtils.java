/*
 * Subclass that only makes the parent's static helpers available under this package.
 */
package org.aldevan.taro.utilities;

/**
 * The app's name for the form-entry image utilities; every member is the parent's.
 */
public class ImageUtils extends org.raltalor.collect.android.customization.utils.ImageUtils {

    private ImageUtils() {
    }
}
