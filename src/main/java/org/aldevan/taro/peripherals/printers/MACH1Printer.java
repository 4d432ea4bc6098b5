package org.aldevan.taro.peripherals.printers;

import android.content.Context;

import com.cyvovel.mach.tools.MACHServices;

/**
 * A wrapper for the MACH 1 printer
 */
public class MACH1Printer implements Printer {

    // Appended to the end of the receipt so the printed part can be torn off
    private static final String LINE_FEEDS_AT_THE_END_OF_RECEIPT = "\n\n\n\n\n\n\n\n\n\n";

    /**
     * These byte codes are passed straight to MACHServices.print_text; printText uses only NORMAL
     * font size, RIGHT alignment, ENGLISH and NORMAL line spacing.
     */
    public static final byte PRINTER_ALIGN_LEFT = 0;
    public static final byte PRINTER_ALIGN_CENTER = 1;
    public static final byte PRINTER_ALIGN_RIGHT = 2;
    public static final byte PRINTER_FONTSIZE_NORMAL = 0;
    public static final byte PRINTER_FONTSIZE_BIG = 1;
    public static final byte PRINTER_FONTSIZE_MEDIUM = 2;
    public static final byte PRINTER_LINESPACING_NORMAL = 0;
    public static final byte PRINTER_LINESPACING_LARGE = 1;
    // Printer language
    public static final byte PRINTER_LANGUAGE_ENGLISH = 0;
    public static final byte PRINTER_LANGUAGE_HINDI = 1;
    public static final byte PRINTER_LANGUAGE_KANNADA = 2;
    // Printer BAR Code types
    public static final byte PRINTER_BARCODE_2OF5 = 6;
    public static final byte PRINTER_BARCODE_3OF9 = 7;
    public static final byte PRINTER_BARCODE_EAN13 = 8;

    private final Context mAppContext;
    private final MACHServices mMACHServices;

    /**
     * init() and disconnect() pass the application context kept here, while the MACHServices
     * instance is built with the context given to this constructor.
     */
    public MACH1Printer(Context context) {
        mAppContext = context.getApplicationContext();
        mMACHServices = new MACHServices(context);
    }

    /**
     * Initialize printer; needs to be carried only once,
     * and before using other printer methods
     */
    @Override
    public void init() {
        mMACHServices.mach_initialize(mAppContext);
    }

    /**
     * Disconnect printer
     */
    @Override
    public void disconnect() {
        mMACHServices.mach_release(mAppContext);
    }

    /**
     * Open printer connection
     * @return Connection status (ACTIVE if OK, FAILED otherwise)
     */
    @Override
    public ConnectionStatus connect() {
        // Only a result of 0 counts as connected; every other code maps to FAILED.
        if (mMACHServices.mach_connect() == 0) {
            return ConnectionStatus.ACTIVE;
        } else {
            return ConnectionStatus.FAILED;
        }
    }

    /**
     * Check if the printer is opened
     * @return true if it is, false otherwise
     */
    @Override
    public boolean isActive() {
        return mMACHServices.isMachActive();
    }


    /**
     * Print normal English text
     * @param text Text to be printed
     * @return Printing status (OK if everything went fine, FAILED otherwise)
     */
    @Override
    public PrintingStatus printText(String text) {
        // The trailing feeds push the end of the text past the tear-off edge. A null text is
        // concatenated as the word "null".
        String textWithLineFeeds = text + LINE_FEEDS_AT_THE_END_OF_RECEIPT;
        // The three boolean flags are always false. A result of 0 means OK; any other byte means
        // FAILED.
        byte printingResult = mMACHServices.print_text(textWithLineFeeds, PRINTER_LINESPACING_NORMAL, PRINTER_FONTSIZE_NORMAL, false, PRINTER_ALIGN_RIGHT, false, false, PRINTER_LANGUAGE_ENGLISH);
        if (printingResult == 0) {
            return PrintingStatus.OK;
        } else {
            return PrintingStatus.FAILED;
        }
    }

}
