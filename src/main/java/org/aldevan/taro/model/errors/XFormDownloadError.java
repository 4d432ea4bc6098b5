/*
 * Attaches a single Form to a copy of an existing Error. fromError copies code, message and
 * translation through the getters, so a null translation becomes "" and itemId is dropped.
 */
package org.aldevan.taro.model.errors;

import org.aldevan.taro.forms.model.Form;

/**
 * Error that keeps a reference to the form it relates to.
 */
public class XFormDownloadError extends Error {

    private final Form mRelatedForm;

    public static XFormDownloadError fromError(Error original, Form relatedForm) {
        return new XFormDownloadError(original.getErrorCode(),
                original.getErrorMessage(),
                original.getErrorMessageTranslation(),
                relatedForm);
    }

    protected XFormDownloadError(String errorCode, String errorMessage, String errorMessageTranslation, Form relatedForm) {
        super(errorCode, errorMessage, errorMessageTranslation);
        mRelatedForm = relatedForm;
    }

    public Form getRelatedForm() {
        return mRelatedForm;
    }
}
