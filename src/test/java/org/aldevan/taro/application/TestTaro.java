/*
 * Clears four static singletons by reflection and only then runs Taro's own startup, so each
 * test's application builds them afresh against its own folders.
 */
package org.aldevan.taro.application;

import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.raltalor.collect.android.database.ODKDBOpenHelper;
import org.robolectric.util.ReflectionHelpers;
import org.syterio.taro.commons.security.Security;

/**
 * Robolectric starts this in place of Taro in tests. Directory, the database helpers and Security
 * keep what the first app gave them, while each test gets a new app with new folders, so they are
 * laid anew before Taro starts.
 */
public class TestTaro extends Taro {

    @Override
    public void onCreate() {
        // The field name sInstance must match the static field in each class, because the
        // reflection helper finds the field by that name.
        ReflectionHelpers.setStaticField(Directory.class, "sInstance", null);
        ReflectionHelpers.setStaticField(TaroDBOpenHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ODKDBOpenHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Security.class, "sInstance", null);
        // The resets must come before this call, because Taro's startup is what builds the
        // singletons again.
        super.onCreate();
    }
}
