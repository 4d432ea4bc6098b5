/*
 * Skips the library's check that the maps app is installed, so startActivity runs even when no app
 * may handle the action.
 */
package com.mapswithme.maps.api;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the outside maps app's API (that app and its library are not available here). It
 * does no checks and shows nothing itself: it hands the title and the points on to the maps app in
 * an Intent.
 */
public final class MapsWithMeApi {

    public static final String ACTION_SHOW_POINTS = "com.mapswithme.maps.api.action.SHOW_POINTS";
    public static final String EXTRA_POINTS = "com.mapswithme.maps.api.extra.POINTS";
    private static final String EXTRA_TITLE = "com.mapswithme.maps.api.extra.TITLE";

    private MapsWithMeApi() {
    }

    public static void showPointsOnMap(Activity caller, String title, MWMPoint... points) {
        Intent intent = new Intent(ACTION_SHOW_POINTS);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_POINTS, points);
        caller.startActivity(intent);
    }
}
