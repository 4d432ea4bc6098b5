/*
 * Factory for centered toasts from a string resource, long or short, built on the application
 * object that Taro.getInstance() returns.
 */
package org.aldevan.taro.application;

import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts shown in the middle of the screen, made with the application context so they outlive
 * the screen that asks for them. The caller shows them.
 */
public final class ToastWrapper {

    private ToastWrapper() {
    }

    public static Toast centeredLongToast(int resId) {
        return centeredToast(resId, Toast.LENGTH_LONG);
    }

    public static Toast centeredShortToast(int resId) {
        return centeredToast(resId, Toast.LENGTH_SHORT);
    }

    private static Toast centeredToast(int resId, int duration) {
        Toast toast = Toast.makeText(Taro.getInstance(), resId, duration);
        // Offsets of 0, 0 put the toast exactly at the center of the screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }
}
