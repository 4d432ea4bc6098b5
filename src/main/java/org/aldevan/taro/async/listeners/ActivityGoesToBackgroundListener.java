/*
 * A single boolean query: the task asks it and the implementing screen answers.
 */
package org.aldevan.taro.async.listeners;

/**
 * Lets a background task ask whether its screen is still in front of the user.
 */
public interface ActivityGoesToBackgroundListener {

    boolean isActivityInBackground();
}
