/*
 * A single callback that a widget calls to move form entry on to the next screen without the user
 * navigating.
 */
package org.raltalor.collect.android.listeners;

/**
 * Moves the form on to its next screen, for widgets that advance by themselves.
 */
public interface AdvanceToNextListener {

    void advance();
}
