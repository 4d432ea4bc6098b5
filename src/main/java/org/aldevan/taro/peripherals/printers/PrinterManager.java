package org.aldevan.taro.peripherals.printers;

import android.content.Context;

import org.aldevan.taro.application.DeviceInfo;

/**
 * Factory for printers
 * It will return a PrinterStub for a device with no printing support
 */
public final class PrinterManager {

    private PrinterManager() {

    }

    /**
     * Get printer
     * @param context Application context
     * @param deviceInfo DeviceInfo instance
     * @return Printer for a specific device or a no-operation PrinterStub
     */
    public static Printer getPrinter(Context context, DeviceInfo deviceInfo) {
        Printer printer;
        // Only a BeWo MACH 1 device gets a real printer. Every other device gets the stub, so this
        // method never returns null.
        if (deviceInfo.isBeWoMACH1()) {
            printer = new MACH1Printer(context);
        } else {
            printer = new PrinterStub();
        }
        return printer;
    }

    /**
     * Dummy printer for a device with no printing support
     */
    public static class PrinterStub implements Printer {

        @Override
        public void init() {

        }


        @Override
        public void disconnect() {

        }

        /**
         * Connecting never succeeds, so isActive() stays false and any print attempt on the stub
         * reports FAILED.
         */
        @Override
        public ConnectionStatus connect() {
            return ConnectionStatus.FAILED;
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public PrintingStatus printText(String text) {
            return PrintingStatus.FAILED;
        }
    }
}
