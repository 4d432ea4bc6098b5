/*
 * Lazily created singleton holding both open helpers. getInstance must run after Collect.onCreate
 * has set the application instance, since it passes Collect.getInstance() as the context.
 */
package org.raltalor.collect.android.database;

import android.content.Context;

import org.raltalor.collect.android.application.Collect;

/**
 * Holds one open helper per form-entry database (forms.db and instances.db), built on first use
 * over the Collect application context.
 */
public final class ODKDBOpenHelper {

    private static ODKDBOpenHelper sInstance;

    private final FormsSQLiteHelper mFormsSQLiteHelper;
    private final InstanceSQLiteHelper mInstanceSQLiteHelper;

    private ODKDBOpenHelper(Context context) {
        mFormsSQLiteHelper = new FormsSQLiteHelper(context);
        mInstanceSQLiteHelper = new InstanceSQLiteHelper(context);
    }

    /**
     * Synchronized so that two threads calling it first can't build two pairs of helpers over the
     * same files.
     */
    public static synchronized ODKDBOpenHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ODKDBOpenHelper(Collect.getInstance());
        }
        return sInstance;
    }

    public FormsSQLiteHelper getFormsSQLiteHelper() {
        return mFormsSQLiteHelper;
    }

    public InstanceSQLiteHelper getInstanceSQLiteHelper() {
        return mInstanceSQLiteHelper;
    }
}
