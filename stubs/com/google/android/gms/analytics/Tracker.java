/*
 * send ignores its map entirely.
 */
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the analytics service's tracker (the service itself is not rebuilt here): hits are
 * dropped.
 */
public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> params) {
    }
}
