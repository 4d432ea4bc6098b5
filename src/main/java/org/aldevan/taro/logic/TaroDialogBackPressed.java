/*
 * Single-method callback, so an anonymous class can supply it at the place where the dialog is
 * shown.
 */
package org.aldevan.taro.logic;

/**
 * Told when the back key is pressed while a TaroDialog is shown, in place of the dialog's own
 * handling.
 */
public interface TaroDialogBackPressed {

    void onBackPressed();
}
