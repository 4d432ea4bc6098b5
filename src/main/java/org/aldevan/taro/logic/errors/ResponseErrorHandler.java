/*
 * Picks and builds the dialog shown for a list of server error responses, and routes the dialog's
 * retry action. generateErrorDialogBundle removes duplicates with ErrorDuplicatesResolver. It
 * picks the dialog from the error code's band, which is the code divided by 10000, when all errors
 * share one band. Mixed bands fall back to the general dialog, and a list with no errors gets an
 * injected unexpected-exception error. Every builder gets the whole resolved list.
 * onRetryButtonClick hands retry to a known activity's continue callback, or restarts the current
 * activity with a startSyncTask flag.
 */
package org.aldevan.taro.logic.errors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.ReDownloadJobsActivity;
import org.aldevan.taro.activities.authentication.OAuthUrlSettingActivity;
import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.bundle.CustomErrorDialogBundle;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;

public final class ResponseErrorHandler {

    private static final String TAG = ResponseErrorHandler.class.getSimpleName();

    private ResponseErrorHandler() {

    }

    /**
     * The resolved list must have at least one response, since element 0 is read. Only the first
     * response is checked for having errors.
     */
    public static CustomErrorDialogBundle generateErrorDialogBundle(Context context, List<ResponseError> errorsList) {
        CustomErrorDialogBundle customErrorDialogBundle;
        List<ResponseError> parsedErrors = ErrorDuplicatesResolver.resolve(errorsList);
        if (parsedErrors.get(0).hasErrors()) {
            if (areTheSameTypeErrors(parsedErrors)) {
                // The first error's code picks the dialog. If every code is in 20000–29999, for
                // example, 20013 / 10000 = 2 gives the sync dialog.
                customErrorDialogBundle = generateErrorDialog(parsedErrors.get(0).getErrors().get(0).getErrorCodeAsInteger(), context, parsedErrors);
            } else {
                // Passing 0 sends mixed bands to the general dialog. For example, 10005 and 20013
                // give bands 1 and 2.
                customErrorDialogBundle = generateErrorDialog(0, context, parsedErrors);
            }
        } else {
            ((Taro) context.getApplicationContext()).getTaroLogger().logAction(TAG, "Something went wrong. Error list is empty.");
            // Adds an error to the first response so the dialog has something to show. 90001 /
            // 10000 = 9 selects the unknown-error dialog.
            parsedErrors.get(0).addError(Error.createSalesForceUnexpectedException());
            customErrorDialogBundle = generateErrorDialog(90001, context, parsedErrors);
        }

        return customErrorDialogBundle;
    }

    private static CustomErrorDialogBundle generateErrorDialog(Integer errorCode, Context context, List<ResponseError> errorsList) {
        CustomErrorDialogBundle customErrorDialogBundle = null;
        // Integer division maps code ranges to dialogs: 0–9999 general, 1xxxx authentication,
        // 2xxxx and 3xxxx sync, 8xxxx connection, 9xxxx unknown. Any other band matches no case
        // and returns null.
        switch (errorCode / 10000) {
            case 0:
                customErrorDialogBundle = createGeneralErrorDialogBundle(context, errorsList);
                break;
            case 1:
                customErrorDialogBundle = createAuthenticationErrorDialogBundle(context, errorsList);
                break;
            case 2:
            case 3:
                customErrorDialogBundle = createSyncErrorDialogBundle(context, errorsList);
                break;
            case 8:
                customErrorDialogBundle = createConnectionErrorDialogBundle(context, errorsList);
                break;
            case 9:
                customErrorDialogBundle = createUnknownErrorDialogBundle(context, errorsList);
                break;
        }

        return customErrorDialogBundle;
    }

    private static boolean areTheSameTypeErrors(List<ResponseError> responseErrorList) {
        boolean areTheSame = true;
        // The caller has already checked that the first response has errors, so get(0) on its list
        // is valid.
        Integer firstErrorType = responseErrorList.get(0).getErrors().get(0).getErrorCodeAsInteger() / 10000;
        for (ResponseError responseError : responseErrorList) {
            for (Error error : responseError.getErrors()) {
                if (!firstErrorType.equals(error.getErrorCodeAsInteger() / 10000)) {
                    areTheSame = false;
                    // The break leaves only the inner loop. The outer loop keeps going, but the
                    // result stays false.
                    break;
                }
            }
        }
        return areTheSame;
    }


    private static CustomErrorDialogBundle createAuthenticationErrorDialogBundle(Context context, List<ResponseError> responseErrors) {
        // Authentication dialog: one left OK button that only dismisses, with no retry.
        CustomErrorDialogBundle.ErrorBuilder customErrorDialogBuilder = new CustomErrorDialogBundle.ErrorBuilder(1, "errorHandlerAuthenticationDialog");
        customErrorDialogBuilder
                .setResponseErrors(responseErrors)
                .setTitleText(context.getString(R.string.authentication_error_title_bar))
                .setLeftButtonText(context.getString(R.string.button_ok))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setLeftButtonVisible(true);
        return customErrorDialogBuilder.build();
    }

    private static CustomErrorDialogBundle createSyncErrorDialogBundle(Context context, List<ResponseError> responseErrors) {
        // Sync dialog: one right OK button that only dismisses, with no retry.
        CustomErrorDialogBundle.ErrorBuilder customErrorDialogBuilder = new CustomErrorDialogBundle.ErrorBuilder(14, "errorHandlerSynchronizationDialog");
        customErrorDialogBuilder
                .setResponseErrors(responseErrors)
                .setTitleText(context.getString(R.string.survey_error_title_bar))
                .setRightButtonText(context.getString(R.string.button_ok))
                .setRightButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setRightButtonVisible(true);
        return customErrorDialogBuilder.build();
    }

    private static CustomErrorDialogBundle createGeneralErrorDialogBundle(Context context, List<ResponseError> responseErrors) {
        // General dialog: OK on the right dismisses, and Try again on the left triggers
        // ERROR_RETRY.
        CustomErrorDialogBundle.ErrorBuilder customErrorDialogBuilder = new CustomErrorDialogBundle.ErrorBuilder(15, "errorHandlerGeneralDialog");
        customErrorDialogBuilder
                .setResponseErrors(responseErrors)
                .setTitleText(context.getString(R.string.general_error_title_bar))
                .setRightButtonText(context.getString(R.string.button_ok))
                .setRightButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setRightButtonVisible(true)
                .setLeftButtonText(context.getString(R.string.try_again))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.ERROR_RETRY)
                .setLeftButtonVisible(true);
        return customErrorDialogBuilder.build();
    }

    private static CustomErrorDialogBundle createUnknownErrorDialogBundle(Context context, List<ResponseError> errorList) {
        // Shares the platform dialog with the connection case; only the title differs.
        return createTaroPlatformErrorDialogBundle(context, errorList, context.getString(R.string.unknown_error_title));
    }

    private static CustomErrorDialogBundle createConnectionErrorDialogBundle(Context context, List<ResponseError> errorList) {
        return createTaroPlatformErrorDialogBundle(context, errorList, context.getString(R.string.connection_failed_title));
    }

    private static CustomErrorDialogBundle createTaroPlatformErrorDialogBundle(Context context, List<ResponseError> responseErrors, String dialogTitle) {
        // Same button layout as the general dialog, with a caller-supplied title.
        CustomErrorDialogBundle.ErrorBuilder customErrorDialogBuilder = new CustomErrorDialogBundle.ErrorBuilder(16, "errorHandlerTaroPlatformDialog");
        customErrorDialogBuilder
                .setResponseErrors(responseErrors)
                .setTitleText(dialogTitle)
                .setRightButtonText(context.getString(R.string.button_ok))
                .setRightButtonAction(CustomTaroDialogFragment.Action.DISMISS)
                .setRightButtonVisible(true)
                .setLeftButtonText(context.getString(R.string.try_again))
                .setLeftButtonAction(CustomTaroDialogFragment.Action.ERROR_RETRY)
                .setLeftButtonVisible(true);
        return customErrorDialogBuilder.build();
    }

    public static void onRetryButtonClick(Context context) {
        // Screens with their own continue callbacks are handled directly. Any other context falls
        // through to a restart.
        if (context instanceof ReDownloadJobsActivity) {
            ((ReDownloadJobsActivity) context).onContinueCallback(null);
        } else if (context instanceof OAuthUrlSettingActivity) {
            ((OAuthUrlSettingActivity) context).onContinueCallback();
        } else {
            // Targets the context's own class, so the same screen is started again with the extras
            // below.
            Intent intent = new Intent(context, context.getClass());
            Bundle extras = new Bundle();
            // The startSyncTask flag is set to true on the restarted screen.
            extras.putBoolean("startSyncTask", true);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }
}
