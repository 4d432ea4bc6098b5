/*
 * Scans each record's fields in order for a LOCATION field whose value parses, keeps at most one
 * point per record, logs how many records yielded a point and returns the points as an array.
 * toPoint does the parsing and signals any unusable value with null, so handle only needs a null
 * check, and handle in turn returns null rather than an empty array when nothing parsed.
 */
package org.aldevan.taro.logic.hierarchy;

import com.mapswithme.maps.api.MWMPoint;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.dtos.Record;
import org.aldevan.taro.model.FieldType;
import org.aldevan.taro.model.SalesforceField;

/**
 * Turns the records that have a location into map points. A location field holds a geopoint as
 * the forms write it, "latitude longitude [altitude accuracy]" (a comma between the numbers is
 * taken too); each record gives one point, from its first location field that holds one, named
 * after the record.
 */
public class GeoPointsHandler {

    private static final String TAG = GeoPointsHandler.class.getSimpleName();

    /**
     * Held as given, not copied; handle walks it again on each call.
     */
    private final List<Record> mRecords;

    public GeoPointsHandler(List<Record> records) {
        mRecords = records;
    }

    /**
     * @return the records' points, or null when no record has a location
     */
    public MWMPoint[] handle(TaroLogger taroLogger) {
        List<MWMPoint> points = new ArrayList<MWMPoint>();

        for (Record record : mRecords) {
            for (SalesforceField field : record.getSalesforceFields()) {
                if (field.getType() == FieldType.LOCATION) {
                    MWMPoint point = toPoint(field.getValue(), record.getName());
                    if (point != null) {
                        points.add(point);
                        // Stops at the record's first usable location, so a later LOCATION field
                        // of the same record is never read; a LOCATION field that fails to parse
                        // lets the search go on to the next one.
                        break;
                    }
                }
            }
        }

        taroLogger.logAction(TAG, points.size() + " of " + mRecords.size() + " records have a location.");

        return points.isEmpty() ? null : points.toArray(new MWMPoint[points.size()]);
    }

    /**
     * @return the point, or null when the value holds no latitude and longitude
     */
    private static MWMPoint toPoint(String value, String name) {
        if (value == null) {
            return null;
        }

        // Splitting on runs of spaces and commas turns "45.5,-73.6 10 5" into four parts; only the
        // first two, latitude and longitude, are used.
        String[] parts = value.trim().split("[\\s,]+");
        if (parts.length < 2) {
            return null;
        }

        // A part that is not a number, such as the empty first part a leading comma leaves, throws
        // here and yields null.
        try {
            return new MWMPoint(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), name);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
