/*
 * Wraps the form-entry instances helper, taken from its shared database singleton, and passes row
 * updates straight through to it.
 */
package org.aldevan.taro.dao;

import android.content.ContentValues;
import android.net.Uri;

import org.raltalor.collect.android.database.InstanceSQLiteHelper;
import org.raltalor.collect.android.database.ODKDBOpenHelper;

/**
 * This class contains methods to save on the form-entry instances table, where each saved form
 * instance has a row.
 */
public class InstanceDao {

    private final InstanceSQLiteHelper mInstanceSQLiteHelper;

    public InstanceDao() {
        this.mInstanceSQLiteHelper = ODKDBOpenHelper.getInstance().getInstanceSQLiteHelper();
    }

    /**
     * Writes the values to the instance row(s) the URI names: the instances content URI with a row
     * id appended for one instance.
     *
     * @return the number of rows changed
     */
    public int update(Uri toUpdate, ContentValues values) {
        // No selection or arguments are passed, so the URI alone decides which rows change.
        return mInstanceSQLiteHelper.update(toUpdate, values, null, null);
    }
}
