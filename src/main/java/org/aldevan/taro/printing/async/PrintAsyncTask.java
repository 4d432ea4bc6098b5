package org.aldevan.taro.printing.async;

import android.os.AsyncTask;

import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.peripherals.printers.Printer;
import org.aldevan.taro.printing.model.Receipt;

/**
 * A task for printing
 * Takes Receipt object as argument and returns printing status (OK if successful)
 */
public class PrintAsyncTask extends AsyncTask<Receipt, Void, Printer.PrintingStatus> {

    private final Printer mPrinter;
    private final AsyncTaskListener mAsyncTaskListener;

    /**
     * Constructor
     * @param printer Instance of printer
     * @param asyncTaskListener Listener that will return printing status after doInBackground() method
     */
    public PrintAsyncTask(Printer printer, AsyncTaskListener asyncTaskListener) {
        mPrinter = printer;
        mAsyncTaskListener = asyncTaskListener;
    }

    /**
     * Reports FAILED without printing when there is no printer or it is not active. Only the first
     * receipt is printed, as its toString() text.
     */
    @Override
    protected Printer.PrintingStatus doInBackground(Receipt... receipts) {
        Printer.PrintingStatus result = Printer.PrintingStatus.FAILED;
        if (mPrinter != null && mPrinter.isActive()) {
            result = mPrinter.printText(receipts[0].toString());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Printer.PrintingStatus printingStatus) {
        super.onPostExecute(printingStatus);
        // Runs on the UI thread with the printing status as the only result.
        mAsyncTaskListener.onTaskCompleted(printingStatus);
    }
}
