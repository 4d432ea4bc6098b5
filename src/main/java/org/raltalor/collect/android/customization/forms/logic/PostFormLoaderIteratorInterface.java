/*
 * Single-method callback that receives the controller of the form just loaded; each implementation
 * decides what to change in it.
 */
package org.raltalor.collect.android.customization.forms.logic;

import org.raltalor.collect.android.logic.FormController;

/**
 * Work done on a newly started form once it is loaded, before its first screen shows.
 */
public interface PostFormLoaderIteratorInterface {

    void run(FormController formController);
}
