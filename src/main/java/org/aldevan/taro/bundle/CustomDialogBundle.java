/*
 * Serializable description of a dialog, filled by its nested Builder. The fragment only reads it,
 * apart from the two button-action setters, which can change a bundle after it is built. By
 * default it has the shared tag, is cancelable, has both buttons hidden with the DISMISS action,
 * and has no back-key action and no URL. The protected constructor and the protected
 * Builder(CustomDialogBundle) let a subclass reuse every setter while filling its own bundle type.
 */
package org.aldevan.taro.bundle;

import java.io.Serializable;

import org.aldevan.taro.activities.fragments.CustomTaroDialogFragment;

/**
 * What a {@link CustomTaroDialogFragment} shows: a title, a message (optionally with a progress
 * spinner), up to two buttons with their actions, and what the back key does. It is kept in the
 * fragment's arguments, so a dialog comes back the same after the screen is recreated.
 */
public class CustomDialogBundle implements Serializable {

    /**
     * Fixed so that a stored bundle still reads back after compatible changes to the class; a
     * computed value would change with almost any edit.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The fragment tag used when a bundle names none.
     */
    private static final String DEFAULT_TAG = "customDialog";

    /**
     * Starts at the default, so a bundle built without setTag() still has a tag; setTag(null)
     * replaces it with null.
     */
    private String mTag = DEFAULT_TAG;
    private String mTitleText;
    private String mMessageText;
    /**
     * Defaults to true; a dialog that must stay open has to turn it off.
     */
    private boolean mCancelable = true;
    private boolean mProgress;
    private String mLeftButtonText;
    /**
     * DISMISS unless set, so a button has a null action only when null is passed in.
     */
    private CustomTaroDialogFragment.Action mLeftButtonAction = CustomTaroDialogFragment.Action.DISMISS;
    /**
     * Text, action and visibility are separate fields, so hiding a button keeps its text and its
     * action.
     */
    private boolean mLeftButtonVisible;
    private String mRightButtonText;
    private CustomTaroDialogFragment.Action mRightButtonAction = CustomTaroDialogFragment.Action.DISMISS;
    private boolean mRightButtonVisible;
    /**
     * Has no default, unlike the two button actions.
     */
    private CustomTaroDialogFragment.Action mOnBackKeyAction;
    /**
     * Nothing here checks that this is set when a download action is chosen.
     */
    private String mActionUrl;

    protected CustomDialogBundle() {
    }

    public String getTag() {
        return mTag;
    }

    public String getTitleText() {
        return mTitleText;
    }

    public String getMessageText() {
        return mMessageText;
    }

    public boolean isCancelable() {
        return mCancelable;
    }

    /**
     * @return true for a dialog that shows a spinner beside its message
     */
    public boolean isProgress() {
        return mProgress;
    }

    public String getLeftButtonText() {
        return mLeftButtonText;
    }

    public CustomTaroDialogFragment.Action getLeftButtonAction() {
        return mLeftButtonAction;
    }

    /**
     * One of two setters on the bundle itself, so the button actions of a built bundle can be
     * changed without a builder.
     */
    public void setLeftButtonAction(CustomTaroDialogFragment.Action leftButtonAction) {
        mLeftButtonAction = leftButtonAction;
    }

    public boolean isLeftButtonVisible() {
        return mLeftButtonVisible;
    }

    public String getRightButtonText() {
        return mRightButtonText;
    }

    public CustomTaroDialogFragment.Action getRightButtonAction() {
        return mRightButtonAction;
    }

    public void setRightButtonAction(CustomTaroDialogFragment.Action rightButtonAction) {
        mRightButtonAction = rightButtonAction;
    }

    public boolean isRightButtonVisible() {
        return mRightButtonVisible;
    }

    /**
     * @return the action of the back key, or null when the back key just cancels a cancelable
     *         dialog
     */
    public CustomTaroDialogFragment.Action getOnBackKeyAction() {
        return mOnBackKeyAction;
    }

    /**
     * @return the URL that a DOWNLOAD_APP_UPDATE action downloads
     */
    public String getActionUrl() {
        return mActionUrl;
    }

    /**
     * Builds a {@link CustomDialogBundle}. A button shows only when it is set visible.
     */
    public static class Builder {

        /**
         * The instance that the setters fill and build() returns; a subclass builder reaches it to
         * set its own fields.
         */
        protected final CustomDialogBundle mBundle;

        public Builder() {
            // Passes a plain bundle to the protected constructor; a subclass builder passes an
            // instance of its own subclass instead.
            this(new CustomDialogBundle());
        }

        protected Builder(CustomDialogBundle bundle) {
            mBundle = bundle;
        }

        /**
         * Each setter returns Builder, so in a subclass builder a chain that calls one of these
         * continues with the base type.
         */
        public Builder setTag(String tag) {
            mBundle.mTag = tag;
            return this;
        }

        public Builder setTitleText(String titleText) {
            mBundle.mTitleText = titleText;
            return this;
        }

        public Builder setMessageText(String messageText) {
            mBundle.mMessageText = messageText;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mBundle.mCancelable = cancelable;
            return this;
        }

        public Builder setProgress(boolean progress) {
            mBundle.mProgress = progress;
            return this;
        }

        public Builder setLeftButtonText(String leftButtonText) {
            mBundle.mLeftButtonText = leftButtonText;
            return this;
        }

        public Builder setLeftButtonAction(CustomTaroDialogFragment.Action leftButtonAction) {
            mBundle.mLeftButtonAction = leftButtonAction;
            return this;
        }

        public Builder setLeftButtonVisible(boolean leftButtonVisible) {
            mBundle.mLeftButtonVisible = leftButtonVisible;
            return this;
        }

        public Builder setRightButtonText(String rightButtonText) {
            mBundle.mRightButtonText = rightButtonText;
            return this;
        }

        public Builder setRightButtonAction(CustomTaroDialogFragment.Action rightButtonAction) {
            mBundle.mRightButtonAction = rightButtonAction;
            return this;
        }

        public Builder setRightButtonVisible(boolean rightButtonVisible) {
            mBundle.mRightButtonVisible = rightButtonVisible;
            return this;
        }

        public Builder setOnBackKeyAction(CustomTaroDialogFragment.Action onBackKeyAction) {
            mBundle.mOnBackKeyAction = onBackKeyAction;
            return this;
        }

        public Builder setActionUrl(String actionUrl) {
            mBundle.mActionUrl = actionUrl;
            return this;
        }

        /**
         * Returns the same object every time, not a copy, so a setter called after build() also
         * changes a bundle already built.
         */
        public CustomDialogBundle build() {
            return mBundle;
        }
    }
}
