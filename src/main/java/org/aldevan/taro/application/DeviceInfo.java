/*
 * Holds one process-wide DeviceInfo that init stores and get returns, null until init runs;
 * subclasses supply isBeWoMACH1.
 */
package org.aldevan.taro.application;

public abstract class DeviceInfo {

    protected static DeviceInfo sInstance;

    protected DeviceInfo() {}

    public static DeviceInfo get() {
        return sInstance;
    }

    public static void init(DeviceInfo deviceInfo) {
        sInstance = deviceInfo;
    }

    public abstract boolean isBeWoMACH1();
}
