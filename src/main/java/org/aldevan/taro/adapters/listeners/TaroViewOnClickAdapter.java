/*
 * Subclasses put their click handling in onOneClick. onClick calls it only when the time since the
 * last click it let through reaches the interval.
 */
package org.aldevan.taro.adapters.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets one click through and drops the ones that follow it within a short
 * time, so a quick double tap on a row does not open the next screen twice.
 */
public abstract class TaroViewOnClickAdapter implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 500; // milliseconds

    private long mLastClickTime;

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        // A mLastClickTime of 0 means no click yet. For example, clicks at 1000, 1300 and 1500 ms:
        // the first passes, the second is dropped, and the third passes. A dropped click does not
        // move the time.
        if (mLastClickTime == 0 || now - mLastClickTime >= MIN_CLICK_INTERVAL) {
            mLastClickTime = now;
            onOneClick(view);
        }
    }

    public abstract void onOneClick(View view);
}
