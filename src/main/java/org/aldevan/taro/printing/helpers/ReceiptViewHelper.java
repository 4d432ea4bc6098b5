/*
 * Builds the receipt screen for a form and wires up its print button. create inflates the layout
 * and starts a PrepareReceiptTask, then returns the view at once, before the receipt text exists.
 * When that task completes, the text view is filled, and only a non-null receipt gets a click
 * handler on the print button. A click on an active printer disables the button and runs a
 * PrintAsyncTask on PrintSerialExecutor. The shared onPrintingFinished listener then cancels the
 * progress toast, reports OK or failure, and restores the button.
 */
package org.aldevan.taro.printing.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.aldevan.taro.R;
import org.aldevan.taro.application.ToastWrapper;
import org.aldevan.taro.async.listeners.AsyncTaskListener;
import org.aldevan.taro.forms.model.domain.SurveyVersionMetadata;
import org.aldevan.taro.peripherals.printers.Printer;
import org.aldevan.taro.printing.async.PrepareReceiptTask;
import org.aldevan.taro.printing.async.PrintAsyncTask;
import org.aldevan.taro.printing.async.PrintSerialExecutor;
import org.aldevan.taro.printing.model.Receipt;
import org.aldevan.taro.scoring.model.SurveyVersion;
import org.raltalor.collect.android.logic.FormController;

/**
 * Receipt view setup handler
 */
public final class ReceiptViewHelper {

    /**
     * Set on every view returned by create.
     */
    public static final String VIEW_TAG = "ReceiptView";

    private ReceiptViewHelper() { // hidden constructor
    }

    /**
     * Create Receipt view
     * @param activity Activity for which view should be created
     * @param formController ODK form
     * @param surveyVersionMetadata Survey metadata
     * @param surveyVersionScoringData Survey scoring data
     * @param timeStamp Time stamp printed on the receipt
     * @param printer Printer
     * @return Receipt view
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static View create(final Activity activity,
                              FormController formController,
                              final SurveyVersionMetadata surveyVersionMetadata,
                              final SurveyVersion surveyVersionScoringData,
                              final long timeStamp,
                              final Printer printer) {
        // Inflated without a parent; the caller is left to attach the returned view.
        View receiptView = View.inflate(activity, R.layout.form_entry_print, null);
        receiptView.setTag(VIEW_TAG);

        // Both footer buttons must exist in the activity's current layout, or findViewById returns
        // null and this line throws.
        activity.findViewById(R.id.footerNextButton).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.footerPreviousButton).setVisibility(View.VISIBLE);

        final Button printButton = (Button) receiptView.findViewById(R.id.printButton);
        final TextView receiptTextView = (TextView) receiptView.findViewById(R.id.receipt);

        // One toast instance serves every print run, so the completion listener can cancel the
        // same toast the click showed.
        final Toast printingStartedToast = ToastWrapper.centeredLongToast(R.string.printing_in_progress_toast);
        final AsyncTaskListener onPrintingFinished = new AsyncTaskListener() {
            @Override
            public void onTaskCompleted(Object... results) {
                // PrintAsyncTask passes exactly one PrintingStatus, so results[0] is always that
                // status.
                Printer.PrintingStatus printingStatus = (Printer.PrintingStatus) results[0];
                printingStartedToast.cancel();
                if (printingStatus == Printer.PrintingStatus.OK) {
                    ToastWrapper.centeredShortToast(R.string.printing_succeed_toast).show();
                } else {
                    ToastWrapper.centeredShortToast(R.string.printing_failed_toast).show();
                }
                // Undoes the disabling and relabelling done in onClick, allowing the next print.
                printButton.setEnabled(true);
                printButton.setText(activity.getString(R.string.print_label));
            }
        };

        // Prepare receipt (asynchronously)
        new PrepareReceiptTask(activity.getApplicationContext(), surveyVersionMetadata, surveyVersionScoringData, timeStamp, new AsyncTaskListener() {
            @Override
            public void onTaskCompleted(Object... results) {
                // Null when PrepareReceiptTask had no FormController to read.
                final Receipt receipt = (Receipt) results[0];
                if (receipt != null) {
                    // Show receipt on screen
                    receiptTextView.setText(receipt.toString());
                    // Set print button listener
                    printButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Print receipt (asynchronously)
                            if (printer.isActive()) {
                                // Disabling the button stops a second print being queued until
                                // onPrintingFinished re-enables it.
                                v.setEnabled(false);
                                ((Button) v).setText(activity.getString(R.string.printing_button_label));
                                // The receipt captured from the preparation task is printed, via
                                // its toString, as the only argument.
                                new PrintAsyncTask(printer, onPrintingFinished).executeOnExecutor(PrintSerialExecutor.INSTANCE, receipt);
                                printingStartedToast.show();
                            } else {
                                // Nothing is queued and the button stays enabled, so the user can
                                // retry after the printer connects.
                                ToastWrapper.centeredShortToast(R.string.printer_not_active_toast).show();
                            }
                        }
                    });
                } else {
                    // In this case the print button never gets a listener, so pressing it does
                    // nothing.
                    receiptTextView.setText("Whoops! Something went wrong during preparing a receipt.");
                }
            }
        }).execute(formController);
        // Returned while preparation may still be running; the print button stays inert until the
        // receipt arrives.
        return receiptView;
    }
}
