/*
 * Collects analytics events in memory through two factory methods and sends them later with
 * flush(), through the shared tracker of AnalyticsSupervisor. Building and sending are separate
 * steps: the factories only fill the list, and nothing reaches the tracker until flush() is
 * called.
 */
package org.aldevan.taro.application.analytics.sinks;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.application.analytics.AnalyticsSupervisor;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;

/**
 * Analytics events gathered first and sent together by {@link #flush()}.
 */
public class EventAnalyticsDataSink {

    /**
     * Each map is one built hit. Only the factories add to the list and flush() leaves it
     * unchanged, so a second flush sends the same events again.
     */
    private final List<Map<String, String>> mEvents = new ArrayList<Map<String, String>>();

    /**
     * Private, so a sink can only come from one of the factories.
     */
    private EventAnalyticsDataSink() {
    }

    /**
     * One event with the number of job activities an upload marked as synced.
     */
    public static EventAnalyticsDataSink getJobsSentSink(int numberOfJobs) {
        EventAnalyticsDataSink sink = new EventAnalyticsDataSink();
        // The event is added even for 0 jobs, unlike the survey count in AnalyticsSupervisor.
        sink.mEvents.add(new HitBuilders.EventBuilder().setCategory(AnalyticsSupervisor.SYNC_CATEGORY)
                .setAction("Jobs sent").setValue(numberOfJobs).build());
        return sink;
    }

    /**
     * One event per error of a process result, with the error code as its action; none for a null
     * list.
     */
    public static EventAnalyticsDataSink getErrorCodesSink(List<ResponseError> responseErrors) {
        EventAnalyticsDataSink sink = new EventAnalyticsDataSink();
        if (responseErrors != null) {
            for (ResponseError responseError : responseErrors) {
                // Responses without errors add nothing; for example, two responses with 2 and 0
                // errors give 2 events.
                if (responseError.hasErrors()) {
                    for (Error error : responseError.getErrors()) {
                        // A separate category keeps the error codes apart from the Sync outcome
                        // events.
                        sink.mEvents.add(new HitBuilders.EventBuilder().setCategory("Sync errors")
                                .setAction(error.getErrorCode()).build());
                    }
                }
            }
        }
        return sink;
    }

    public void flush() {
        for (Map<String, String> event : mEvents) {
            AnalyticsSupervisor.getTracker().send(event);
        }
    }
}
