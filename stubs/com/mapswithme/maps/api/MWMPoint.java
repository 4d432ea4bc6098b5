/*
 * Holds only latitude, longitude and name, fixed at construction.
 */
package com.mapswithme.maps.api;

import java.io.Serializable;

/**
 * Stand-in for the outside maps app's API point (that app and its library are not available
 * here): a named location, handed to the maps app by {@link MapsWithMeApi}.
 */
public class MWMPoint implements Serializable {

    private final double mLat;
    private final double mLon;
    private final String mName;

    public MWMPoint(double lat, double lon, String name) {
        mLat = lat;
        mLon = lon;
        mName = name;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    public String getName() {
        return mName;
    }
}
