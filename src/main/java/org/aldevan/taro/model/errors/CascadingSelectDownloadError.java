/*
 * Wraps an existing Error together with the list of forms it concerns. fromError copies the code,
 * message and translation, but the original's itemId is not carried over.
 */
package org.aldevan.taro.model.errors;

import java.util.List;

import org.aldevan.taro.forms.model.Form;

public class CascadingSelectDownloadError extends Error {

    private final List<Form> mRelatedForms;

    /**
     * A null translation on the original arrives here as "", because the getter replaces it.
     */
    public static CascadingSelectDownloadError fromError(Error original, List<Form> relatedForms) {
        return new CascadingSelectDownloadError(original.getErrorCode(),
                original.getErrorMessage(),
                original.getErrorMessageTranslation(),
                relatedForms);
    }

    protected CascadingSelectDownloadError(String errorCode, String errorMessage, String errorMessageTranslation, List<Form> relatedForms) {
        super(errorCode, errorMessage, errorMessageTranslation);
        mRelatedForms = relatedForms;
    }

    public List<Form> getRelatedForms() {
        return mRelatedForms;
    }
}
