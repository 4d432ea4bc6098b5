package org.aldevan.taro;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.aldevan.taro";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "demo";
    public static final int VERSION_CODE = 40401;
    public static final String VERSION_NAME = "4.4.1-demo";
}
