/*
 * Rebuilds a received object or field access error under code "00005", the code
 * Error.isObjectFieldSecurityLevelErrorCode checks. It keeps only the last paragraph of the
 * original message.
 */
package org.aldevan.taro.model.errors;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;

public final class ObjectFieldLevelSecurityError extends Error {

    private static final String ERROR_MESSAGE_SPLITTER = "\n\n";

    public static ObjectFieldLevelSecurityError noCRUDFLSAccess(Error e) {
        String message = e.getErrorMessage();
        ObjectFieldLevelSecurityError error;
        if (!message.contains(ERROR_MESSAGE_SPLITTER)) {
            error = new ObjectFieldLevelSecurityError("");
        } else {
            // The tail from the last blank line, separator included, sits between two resource
            // strings. For example, "Header\n\nAccount.Name" gives the prefix, then
            // "\n\nAccount.Name", then the link.
            error = new ObjectFieldLevelSecurityError(
                    Taro.getInstance().getString(R.string.crud_fls_error_message) +
                            message.substring(message.lastIndexOf(ERROR_MESSAGE_SPLITTER)) +
                    Taro.getInstance().getString(R.string.crud_fls_error_link));
        }

        return error;
    }

    private ObjectFieldLevelSecurityError(String errorMessage) {
        super("00005", errorMessage, null);
    }
}
