/*
 * Every path to a new answer goes through setAnswer: the saved answer in the constructor, the
 * button through recordLocation and setBinaryData, and clearAnswer. setAnswer normalizes the text
 * into mAnswerString and updates both text views from it. getAnswer parses only mAnswerString, so
 * the views are for display.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.javarosa.core.model.data.GeoPointData;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.form.api.FormEntryPrompt;
import org.raltalor.collect.android.R;

/**
 * A location question. Its button records the device's last known location (GPS first, then the
 * network); the answer is "latitude longitude [altitude [accuracy]]".
 */
public class GeoPointWidget extends QuestionWidget implements IBinaryWidget {

    private final Button mGetLocationButton;
    private final TextView mAnswerDisplay;
    private final TextView mStringAnswer;
    /**
     * Normalized answer: numbers separated by single spaces; null, never empty, when there is
     * none.
     */
    private String mAnswerString;

    public GeoPointWidget(Context context, FormEntryPrompt prompt) {
        super(context, prompt);

        mGetLocationButton = new Button(context);
        mGetLocationButton.setText(context.getString(R.string.get_location));
        mGetLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordLocation();
            }
        });
        addAnswerView(mGetLocationButton);

        mAnswerDisplay = new TextView(context);
        mAnswerDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mAnswerFontsize);
        addAnswerView(mAnswerDisplay);

        // The plain answer, shown where there is no room for the display above (a table cell).
        mStringAnswer = new TextView(context);
        mStringAnswer.setVisibility(View.GONE);
        addAnswerView(mStringAnswer);

        if (prompt.getAnswerValue() != null) {
            // The saved answer is normalized the same way as a new one.
            setAnswer(prompt.getAnswerValue().getDisplayText());
        }
        // Runs after the saved answer is set; only the button is disabled.
        if (prompt.isReadOnly()) {
            disableInput();
        }
    }

    private void recordLocation() {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // The null check makes the first provider with a location win; the network is
                // asked only when GPS has none.
                if (location == null) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            } catch (RuntimeException e) {
                // no such provider, or no permission for it
            }
        }

        if (location == null) {
            Toast.makeText(getContext(), R.string.cannot_get_location, Toast.LENGTH_SHORT).show();
        } else {
            // E.g. latitude 1.5, longitude -2.25, altitude 10.0 and accuracy 5.0 become "1.5 -2.25
            // 10.0 5.0".
            setBinaryData(location.getLatitude() + " " + location.getLongitude() + " "
                    + location.getAltitude() + " " + location.getAccuracy());
        }
    }

    /**
     * @param answer numbers separated by spaces or commas, latitude and longitude first
     */
    public void setAnswer(String answer) {
        // Trims, then turns each run of spaces and commas into one space: " 1.5, -2.25  10 "
        // becomes "1.5 -2.25 10".
        mAnswerString = answer == null ? null : answer.trim().replaceAll("[\\s,]+", " ");
        // Null and all-blank input both clear the answer and the views.
        if (mAnswerString == null || mAnswerString.isEmpty()) {
            mAnswerString = null;
            mAnswerDisplay.setText(null);
            mStringAnswer.setText(null);
        } else {
            String[] parts = mAnswerString.split(" ");
            // With a single number, the longitude slot is left empty.
            mAnswerDisplay.setText(getContext().getString(R.string.location_display, parts[0],
                    parts.length > 1 ? parts[1] : ""));
            mStringAnswer.setText(mAnswerString);
        }
    }

    /**
     * Locks the answer: the location can't be recorded again.
     */
    public void disableInput() {
        // setAnswer and setBinaryData still change the answer.
        mGetLocationButton.setEnabled(false);
    }

    public View getAnswerDisplayTextView() {
        return mAnswerDisplay;
    }

    public TextView getStringAnswerTextView() {
        return mStringAnswer;
    }

    /**
     * @return null when no location is set or it is not made of numbers
     */
    @Override
    public IAnswerData getAnswer() {
        if (mAnswerString == null) {
            return null;
        }
        try {
            String[] parts = mAnswerString.split(" ");
            // Fewer than two numbers is no answer.
            if (parts.length < 2) {
                return null;
            }
            // At most four numbers are used: "1.5 -2.25 10 5 7" keeps the first four; a part among
            // them that is not a number gives null.
            double[] values = new double[Math.min(parts.length, 4)];
            for (int i = 0; i < values.length; i++) {
                values[i] = Double.parseDouble(parts[i]);
            }
            return new GeoPointData(values);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void clearAnswer() {
        // Clears through setAnswer, so mAnswerString and both views are emptied together.
        setAnswer(null);
    }

    @Override
    public void setBinaryData(Object answer) {
        // The answer must be a String.
        setAnswer((String) answer);
    }
}
