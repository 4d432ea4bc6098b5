package org.raltalor.collect.android.widgets;

/**
 * A widget whose answer comes back from another activity (a picture, a scan, a location).
 */
public interface IBinaryWidget {

    /**
     * Takes the answer that came back.
     */
    void setBinaryData(Object answer);

    /**
     * True when the form waits for this widget's answer (its index is the form's index waiting
     * for data).
     */
    boolean isWaitingForBinaryData();
}
