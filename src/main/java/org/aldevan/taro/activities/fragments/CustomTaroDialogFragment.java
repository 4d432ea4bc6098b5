/*
 * Shows a dialog described by a serializable CustomDialogBundle, which is kept in the fragment's
 * arguments so a re-created fragment rebuilds the same dialog. onCreate reads the bundle, and
 * onCreateDialog and onCreateView then build an optional title, the message, an optional progress
 * bar and up to two buttons from it. Button clicks, and the back key when the bundle names an
 * action for it, go through performAction to the hosting TaroActivity's onCustomDialogAction. For
 * an error bundle the message is built by buildErrorMessage, which merges the errors of several
 * responses into one text per error code.
 */
package org.aldevan.taro.activities.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.TaroActivity;
import org.aldevan.taro.bundle.CustomDialogBundle;
import org.aldevan.taro.bundle.CustomErrorDialogBundle;
import org.aldevan.taro.logic.errors.ErrorMessageResolver;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.NotFoundError;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.utilities.ErrorHelper;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

/**
 * The app's dialog, shown by a {@link TaroActivity} from a {@link CustomDialogBundle}. Its buttons
 * and the back key perform an {@link Action}, which the activity carries out.
 */
public class CustomTaroDialogFragment extends DialogFragment {

    private static final String CUSTOM_DIALOG_BUNDLE_KEY = "customDialogBundle";

    /**
     * What a button or the back key does.
     */
    public enum Action {
        /** Closes the dialog. */
        DISMISS,
        /** Closes the dialog and finishes the screen. */
        FINISH,
        /** Closes the dialog and goes to the sign-in on the dashboard. */
        PERFORM_LOGIN_PROCESS,
        /** Closes the dialog and runs the failed process again. */
        ERROR_RETRY,
        /** Closes the dialog and downloads the app version at the bundle's action URL. */
        DOWNLOAD_APP_UPDATE,
        /** Cancels the background process that the screen is bound to. */
        CANCEL_PROCESS
    }

    /**
     * Read from the arguments in onCreate. onCreateDialog, onCreateView and the key listener all
     * use it, so they depend on onCreate having run first, which the fragment lifecycle ensures.
     */
    private CustomDialogBundle mCustomDialogBundle;
    /**
     * Kept so the host can change the text or the button of a dialog that is already showing. Both
     * are cleared in onDestroyView, so the getters return null once the views are gone.
     */
    private TextView mTextView;
    private Button mLeftButton;

    /**
     * The bundle is passed through arguments and not a constructor, so the system can re-create
     * the fragment with its empty constructor and still find the bundle.
     */
    public static CustomTaroDialogFragment newInstance(CustomDialogBundle customDialogBundle) {
        CustomTaroDialogFragment fragment = new CustomTaroDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(CUSTOM_DIALOG_BUNDLE_KEY, customDialogBundle);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCustomDialogBundle = (CustomDialogBundle) getArguments().getSerializable(CUSTOM_DIALOG_BUNDLE_KEY);
        // Theme 0 keeps the default dialog theme. The window's own title is removed because the
        // layout draws its own title.
        setStyle(STYLE_NO_TITLE, 0);
        // This only governs the dialog's own cancelling. A back-key action from the bundle is
        // still handled by the key listener, which sees the key first.
        setCancelable(mCustomDialogBundle.isCancelable());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // When the bundle has a back action, both the down and up events are consumed, but
                // the action runs only on ACTION_UP, so one press acts once. Returning true also
                // stops the default cancel. Without a back action the key is passed on and the
                // cancelable setting decides.
                Action onBackKeyAction = mCustomDialogBundle.getOnBackKeyAction();
                if (keyCode == KeyEvent.KEYCODE_BACK && onBackKeyAction != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        performAction(onBackKeyAction);
                    }
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_taro_dialog, container, false);

        TextView titleView = (TextView) view.findViewById(R.id.dialogTitle);
        // A null title hides the title view completely instead of leaving a blank line.
        if (mCustomDialogBundle.getTitleText() != null) {
            titleView.setText(mCustomDialogBundle.getTitleText());
            RobotoFontsUtil.setRobotoFont(titleView, RobotoFonts.ROBOTO_BOLD);
        } else {
            titleView.setVisibility(View.GONE);
        }

        mTextView = (TextView) view.findViewById(R.id.dialogMessage);
        mTextView.setText(getMessageText());
        RobotoFontsUtil.setRobotoFont(mTextView, RobotoFonts.ROBOTO_REGULAR);

        view.findViewById(R.id.dialogProgressBar)
                .setVisibility(mCustomDialogBundle.isProgress() ? View.VISIBLE : View.GONE);

        mLeftButton = (Button) view.findViewById(R.id.dialogLeftButton);
        setUpButton(mLeftButton, mCustomDialogBundle.isLeftButtonVisible(),
                mCustomDialogBundle.getLeftButtonText(), mCustomDialogBundle.getLeftButtonAction());
        setUpButton((Button) view.findViewById(R.id.dialogRightButton), mCustomDialogBundle.isRightButtonVisible(),
                mCustomDialogBundle.getRightButtonText(), mCustomDialogBundle.getRightButtonAction());

        // With both buttons gone, the whole button bar is hidden so no empty strip remains below
        // the message.
        if (!mCustomDialogBundle.isLeftButtonVisible() && !mCustomDialogBundle.isRightButtonVisible()) {
            view.findViewById(R.id.dialogButtons).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mTextView = null;
        mLeftButton = null;
    }

    /**
     * Closes the dialog, also when the screen's state has already been saved (a broadcast may
     * close it while the screen is stopped).
     */
    @Override
    public void dismiss() {
        // Also used by performAction and by any host that calls dismiss().
        dismissAllowingStateLoss();
    }

    /**
     * @return the message view, or null before the dialog's views are made
     */
    public TextView getTextView() {
        return mTextView;
    }

    /**
     * @return the left button, or null before the dialog's views are made
     */
    public Button getLeftButton() {
        return mLeftButton;
    }

    public CustomDialogBundle getCustomDialogBundle() {
        return mCustomDialogBundle;
    }

    /**
     * A hidden button gets no text or listener, so its text and action are ignored.
     */
    private void setUpButton(Button button, boolean visible, String text, final Action action) {
        if (visible) {
            button.setText(text);
            RobotoFontsUtil.setRobotoFont(button, RobotoFonts.ROBOTO_BOLD);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction(action);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void performAction(Action action) {
        // This also covers a detached fragment, where getActivity() returns null. Any host that is
        // not a TaroActivity gets a plain dismiss, whatever the action.
        if (getActivity() instanceof TaroActivity) {
            ((TaroActivity) getActivity()).onCustomDialogAction(this, action);
        } else {
            dismiss();
        }
    }

    /**
     * An error dialog lists one message per error code, each with the jobs it concerns.
     */
    private String getMessageText() {
        // The bundle's own message text is used only for bundles that are not error bundles.
        if (mCustomDialogBundle instanceof CustomErrorDialogBundle) {
            return buildErrorMessage(getActivity(), ((CustomErrorDialogBundle) mCustomDialogBundle).getResponseErrors());
        }
        return mCustomDialogBundle.getMessageText();
    }

    /**
     * One message per error code (see {@link ErrorMessageResolver}), in the order the errors come,
     * separated by blank lines. Responses without errors are left out. An endpoint that the server
     * lacks is named by its path.
     */
    public static String buildErrorMessage(Context context, List<ResponseError> errors) {
        // Null entries and responses without errors are dropped first, so the job lookup below
        // sees only responses that have errors.
        List<ResponseError> responseErrors = new ArrayList<ResponseError>();
        for (ResponseError responseError : errors) {
            if (responseError != null && responseError.hasErrors()) {
                responseErrors.add(responseError);
            }
        }

        // A LinkedHashMap keyed by the code's string form keeps the first Error of each code in
        // first-seen order and skips later duplicates. For example, response A with codes 401 and
        // 500 and response B with 401 give two entries, 401 taken from A and then 500.
        Map<String, Map.Entry<Error, Set<String>>> errorsByCode = new LinkedHashMap<String, Map.Entry<Error, Set<String>>>();
        for (ResponseError responseError : responseErrors) {
            for (Error error : responseError.getErrors()) {
                String errorCode = String.valueOf(error.getErrorCode());
                if (!errorsByCode.containsKey(errorCode)) {
                    // The related job activities are looked up once per code across all the
                    // filtered responses, not just the one the error came from. A null id is
                    // removed so it isn't shown as a job.
                    Set<String> itemIds = ErrorHelper.getRelatedJobActivitiesForErrorCode(error.getErrorCodeAsInteger(), responseErrors);
                    itemIds.remove(null);
                    errorsByCode.put(errorCode, new AbstractMap.SimpleEntry<Error, Set<String>>(error, itemIds));
                }
            }
        }

        StringBuilder message = new StringBuilder();
        for (Map.Entry<Error, Set<String>> errorWithItems : errorsByCode.values()) {
            // The separator goes only between messages, so there is neither a leading nor a
            // trailing blank line.
            if (message.length() > 0) {
                message.append("\n\n");
            }
            Error error = errorWithItems.getKey();
            if (error instanceof NotFoundError && ((NotFoundError) error).getInvalidEndpoint() != null) {
                // An endpoint missing on the server has no message of its own; the path names it.
                message.append(context.getString(R.string.endpoint_not_found, ((NotFoundError) error).getInvalidEndpoint()));
            } else {
                // Trimmed so that a resolver message with surrounding whitespace can't widen the
                // blank-line gap.
                message.append(ErrorMessageResolver.getErrorMessage(context, errorWithItems).trim());
            }
        }
        // An empty list, or one where no response has errors, gives an empty string.
        return message.toString();
    }
}
