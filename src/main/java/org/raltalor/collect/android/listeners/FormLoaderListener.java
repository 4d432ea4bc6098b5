/*
 * Callbacks for the end of a FormLoaderTask: success hands over the task itself, and failure
 * passes only a message.
 */
package org.raltalor.collect.android.listeners;

import org.raltalor.collect.android.tasks.FormLoaderTask;

/**
 * Told when a FormLoaderTask ends.
 */
public interface FormLoaderListener {

    void loadingComplete(FormLoaderTask task);

    void loadingError(String errorMsg);
}
