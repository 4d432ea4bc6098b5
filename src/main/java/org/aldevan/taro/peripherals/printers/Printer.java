package org.aldevan.taro.peripherals.printers;

/**
 * Expected call order is init() once, then connect(), then a check of isActive() before
 * printText(), and disconnect() when done.
 */
public interface Printer {

    /**
     * Status of connection with a printer
     */
    enum ConnectionStatus {
        ACTIVE, FAILED
    }

    /**
     * Status of last print
     */
    enum PrintingStatus {
        OK, FAILED
    }

    /**
     * Initialize printer; needs to be carried only once,
     * and before using other printer methods
     */
    void init();

    /**
     * Open printer connection
     * @return Connection status
     */
    ConnectionStatus connect();

    /**
     * Disconnect printer
     */
    void disconnect();

    /**
     * Check if the printer is opened
     * @return true if it is, false otherwise
     */
    boolean isActive();

    /**
     * Print normal English text
     * @param text Text to be printed
     * @return Printing status (OK if everything went fine, FAILED otherwise)
     */
    PrintingStatus printText(String text);
}
