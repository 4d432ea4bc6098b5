/*
 * Holds an error dialog's kind number and its own copy of the errors it lists. The nested builder
 * creates the bundle at once, hands it to the parent builder along with the fragment tag, fills in
 * the errors, and returns that same bundle from build.
 */
package org.aldevan.taro.bundle;

import java.util.ArrayList;
import java.util.List;

import org.aldevan.taro.model.errors.ResponseError;

/**
 * A dialog that lists errors. Its message is made from the errors when the dialog is shown (see
 * {@link org.aldevan.taro.logic.errors.ErrorMessageResolver}).
 */
public class CustomErrorDialogBundle extends CustomDialogBundle {

    private static final long serialVersionUID = 1L;

    /**
     * The number that tells the kind of error dialog apart (1 authentication, 14 sync, 15 general,
     * 16 connection or unknown).
     */
    private final int mDialogId;
    private List<ResponseError> mResponseErrors = new ArrayList<ResponseError>();

    private CustomErrorDialogBundle(int dialogId) {
        mDialogId = dialogId;
    }

    /**
     * Returns the stored list itself, which is empty when no errors were set.
     */
    public List<ResponseError> getResponseErrors() {
        return mResponseErrors;
    }

    /**
     * Builds a {@link CustomErrorDialogBundle} shown under the given fragment tag.
     */
    public static class ErrorBuilder extends CustomDialogBundle.Builder {

        public ErrorBuilder(int id, String tag) {
            super(new CustomErrorDialogBundle(id));
            setTag(tag);
        }

        /**
         * Copies the list, so later changes to the caller's list do not reach the dialog. A null
         * list makes the ArrayList constructor throw NullPointerException.
         */
        public ErrorBuilder setResponseErrors(List<ResponseError> responseErrors) {
            ((CustomErrorDialogBundle) mBundle).mResponseErrors = new ArrayList<ResponseError>(responseErrors);
            return this;
        }

        @Override
        public CustomErrorDialogBundle build() {
            return (CustomErrorDialogBundle) mBundle;
        }
    }
}
