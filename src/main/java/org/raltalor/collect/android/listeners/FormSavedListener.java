/*
 * A single callback that receives the result object once a SaveToDiskTask has finished its save.
 */
package org.raltalor.collect.android.listeners;

import org.raltalor.collect.android.customization.utils.SaveToDiskTaskResult;

/**
 * Told when a SaveToDiskTask ends.
 */
public interface FormSavedListener {

    void savingComplete(SaveToDiskTaskResult result);
}
