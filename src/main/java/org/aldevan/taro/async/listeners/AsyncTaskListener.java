/*
 * The results are untyped varargs, so each task and its listener must agree on their order and
 * types.
 */
package org.aldevan.taro.async.listeners;

/**
 * Told on the UI thread when a background task ends, with the task's results.
 */
public interface AsyncTaskListener {

    void onTaskCompleted(Object... results);
}
