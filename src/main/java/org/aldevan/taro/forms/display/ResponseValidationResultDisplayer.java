/*
 * Static helper that shows one long toast through the app's Taro instance. It holds no state and
 * is never instantiated.
 */
package org.aldevan.taro.forms.display;

import android.widget.Toast;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;

/**
 * Tells the user that an answer failed its regex validation.
 */
public final class ResponseValidationResultDisplayer {

    private ResponseValidationResultDisplayer() {
    }

    public static void display() {
        Taro.getInstance().showCustomToast(R.string.regex_validation_failed, Toast.LENGTH_LONG);
    }
}
