/*
 * Keeps one observer per event type in a static map shared by the whole process. Every access
 * holds the class lock, so registering on one thread and looking up on another do not race.
 * Registering replaces any earlier observer for the type.
 */
package org.aldevan.taro.logic.observers;

import java.util.EnumMap;
import java.util.Map;
import java.util.Observer;

/**
 * The observers of the task flow's events, one per event type. The screen that runs a job's tasks
 * registers them; the form screen attaches them to the task and job it works on.
 */
public final class EventObservers {

    public enum EventType {
        /**
         * A task's form was saved as completed; the argument is its form instance id.
         */
        TASK_COMPLETED,
        /**
         * A job's form instance was saved for the first time; the argument is its form instance id.
         */
        JOB_SAVED
    }

    private static final Map<EventType, Observer> sObservers = new EnumMap<EventType, Observer>(EventType.class);

    private EventObservers() {
    }

    /**
     * @return the observer registered for the event, or null
     */
    public static synchronized Observer getEventObserver(EventType eventType) {
        return sObservers.get(eventType);
    }

    public static synchronized void registerEventObserver(EventType eventType, Observer observer) {
        sObservers.put(eventType, observer);
    }

    /**
     * Removes the event's observer, only if it is still the given one.
     */
    public static synchronized void unregisterEventObserver(EventType eventType, Observer observer) {
        // Compared by identity: if screen A registered and screen B then registered over it, A's
        // later unregister leaves B's observer in place.
        if (sObservers.get(eventType) == observer) {
            sObservers.remove(eventType);
        }
    }
}
