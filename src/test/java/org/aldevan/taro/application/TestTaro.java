package org.aldevan.taro.application;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric starts this in place of Taro in tests. Directory keeps the folders of the first app
 * it sees, while each test gets new ones, so they are laid anew before Taro starts.
 */
public class TestTaro extends Taro {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Directory.class, "sInstance", null);
        super.onCreate();
    }
}
