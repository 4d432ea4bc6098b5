package org.aldevan.taro.model.errors;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.aldevan.taro.logic.errors.ErrorCodeResolver;

/**
 * Survey-mode-api login errors. This class is used to prioritize
 * the errors that are retrieved from the api. Certain errors
 * will provide both specific and generic information about an error.
 * The specific information, commonly the errorDescription, will
 * usually be the most accurate, however not always the most
 * internationalized.
 */
public class LoginError {
    public static final String ERROR_DESCRIPTION_KEY = "error_description";
    public static final String ERROR_KEY = "error";

    /**
     * Each run of these characters collapses to one underscore: "invalid grant (x)" becomes
     * "invalid_grant_x_". Periods, commas, colons, quotes and digits are not in the set and stay
     * in keys.
     */
    private static final String REPLACE_IDENTIFIER_SEQUENCE_PATTERN = "[-\\s()\\[\\]!@#%&*+_\\\\/^]+";

    private static final String UNEXPECTED_ERROR_TITLE = "unexpected_error";
    private static final String UNEXPECTED_ERROR_DESCRIPTION = "unexpected_error_occurred";
    private static final String CONNECTION_ERROR_DESCRIPTION = "connection_error";

    private String mError;
    private String mErrorDescription;
    private String mErrorI18n;
    private String mErrorDescriptionI18n;
    private boolean mTranslated;

    /**
     * @param error The raw error returned by the api.
     * @param errorDescription The raw error description
     *                         returned by the api.
     */
    public LoginError(String error, String errorDescription) {
        // The keys are derived right away from both values, so null is rejected here rather than
        // failing later.
        if (error == null || errorDescription == null) {
            throw new IllegalArgumentException("error and errorDescription cannot be null");
        }
        mError = error;
        mErrorDescription = errorDescription;
        // Until internationalize runs, the I18n fields hold resource names such as
        // "error_invalid_grant", not display text.
        mErrorI18n = getErrorKey();
        mErrorDescriptionI18n = getErrorDescriptionKey();
        mTranslated = false;
    }

    /**
     * Special construction to explicitly set the values
     * of this error
     *
     * @param error The raw error
     * @param errorDescription The raw error description
     * @param errorI18n The internationalized error
     * @param errorDescriptionI18n The internationalized
     *                             error description
     */
    public LoginError(String error, String errorDescription, String errorI18n, String errorDescriptionI18n) {
        mError = error;
        mErrorDescription = errorDescription;
        mErrorI18n = errorI18n;
        mErrorDescriptionI18n = errorDescriptionI18n;
        mTranslated = false;
    }

    /**
     * Internationalizes this `LoginError` as far as is possible
     * and returns it.
     * <p>
     * The {@link #internationalize(Context)} method follows the
     * following rules:
     * </p>
     * <ul>
     * <li>try to translate the <code>errorDescription</code>. If
     * the exact translatable string cannot be found use the
     * untranslated version</li>
     * <li>try to resolve an error code for the <code>errorDescription</code>;
     * otherwise try to translate the <code>error</code>. In the
     * case of translation failure use the untranslated version</li>
     * </ul>
     * 
     * @param context The application context
     * @return This `LoginError` with translated errors.
     */
    public LoginError internationalize(Context context) {
        // A second call leaves the fields unchanged and returns this.
        if (!mTranslated) {
            String packageName = context.getPackageName();
            // getIdentifier returns 0 when no string resource has that name. In that case the raw
            // description is shown.
            int errorDescriptionStringId = context.getResources().getIdentifier(mErrorDescriptionI18n, "string", packageName);
            if (errorDescriptionStringId != 0) {
                mErrorDescriptionI18n = context.getString(errorDescriptionStringId);
            } else {
                mErrorDescriptionI18n = mErrorDescription;
            }
            
            // The key is the raw description with separators turned into underscores and
            // upper-cased: "user locked out" gives "USER_LOCKED_OUT". A resolved code takes
            // precedence over translating the error.
            Integer errorCode = ErrorCodeResolver.getErrorCode(getErrorCodeKey());
            
            if (errorCode != null) {
               mErrorI18n = errorCode.toString();
            } else {
                // The key is rebuilt from mError, so an errorI18n passed to the four-argument
                // constructor is never used as a lookup name.
                int errorStringId = context.getResources().getIdentifier(getErrorKey(), "string", packageName);
                if (errorStringId != 0) {
                    mErrorI18n = context.getString(errorStringId);
                } else {
                    mErrorI18n = mError;
                }
            }
            mTranslated = true;
        }
        return this;
    }

    /**
     * Returns an error code key derived by replacing matches
     * to the pattern {@link #REPLACE_IDENTIFIER_SEQUENCE_PATTERN}
     * in this error's <code>errorDescription</code> with underscore `_`
     * characters and upper-casing the result
     *
     * @return error code key derived from this error's
     *         <code>errorDescription</code>
     */
    private String getErrorCodeKey() {
        return mErrorDescription.replaceAll(REPLACE_IDENTIFIER_SEQUENCE_PATTERN, "_")
                .toUpperCase(Locale.US);
    }

    /**
     * Returns an internationalizable key derived by replacing
     * matches to the pattern {@link #REPLACE_IDENTIFIER_SEQUENCE_PATTERN}
     * in this error's <code>error</code> with underscore `_`
     * characters and prepending the result with `error_`.
     *
     * @return internationalizable key derived from this error's
     *         <code>error</code> field
     */
    private String getErrorKey() {
        // For example, "invalid_grant" gives "error_invalid_grant".
        return "error_" + mError.replaceAll(REPLACE_IDENTIFIER_SEQUENCE_PATTERN, "_")
                .toLowerCase(Locale.US);
    }

    /**
     * Returns an internationalizable key derived by replacing
     * matches to the pattern {@link #REPLACE_IDENTIFIER_SEQUENCE_PATTERN}
     * in this error's <code>errorDescription</code> with underscore `_`
     * characters and prepending the result with `error_description_`.
     *
     * @return internationalizable key derived from this error's
     *         <code>errorDescription</code> field
     */
    private String getErrorDescriptionKey() {
        return "error_description_" + mErrorDescription.replaceAll(
                REPLACE_IDENTIFIER_SEQUENCE_PATTERN, "_")
                .toLowerCase(Locale.US);
    }

    /**
     * Returns the error field
     *
     * @return The un-internationalized error field
     *         of this error. See
     *         {@link #getErrorI18n()} for the
     *         internationalized error.
     */
    public String getError() {
        return mError;
    }

    /**
     * Returns the error description field
     *
     * @return The un-internationalized error description
     *         field of this error. See
     *         {@link #getErrorDescriptionI18n()} for the
     *         internationalized error.
     */
    public String getErrorDescription() {
        return mErrorDescription;
    }

    /**
     * Returns the internationalized error field. This
     * may still be the same value as {@link #getError()}
     * depending on if a translation for this error's
     * string was found.
     *
     * @return The internationalized error.
     */
    public String getErrorI18n() {
        return mErrorI18n;
    }

    /**
     * Returns the internationalized error description
     * field. This may still be the same value as
     * {@link #getErrorDescription()} depending on if
     * a translation for this error's string was found.
     *
     * @return The internationalized error description
     */
    public String getErrorDescriptionI18n() {
        return mErrorDescriptionI18n;
    }

    /**
     * Returns a {@link org.aldevan.taro.model.errors.ResponseError}
     * based on this object. To make the constructed `ResponseError`
     * more helpful try calling {@link #internationalize(Context)} first.
     *
     * @return A {@link org.aldevan.taro.model.errors.ResponseError}
     *         constructed from this error.
     */
    public ResponseError toResponseError() {
        // The new Error's code is errorI18n, which may be a resolved numeric code, translated text
        // or the raw error. Its translation code is null, which reads back as "".
        List<org.aldevan.taro.model.errors.Error> errors = new ArrayList<>(1);
        errors.add(new org.aldevan.taro.model.errors.Error(getErrorI18n(),
                getErrorDescriptionI18n(),
                null));
        return new ResponseError(errors);
    }

    /**
     * Creates a `LoginError` that may be used for
     * an unexpected error state while logging in.
     *
     * @return An `Unexpected Error` login error
     */
    public static LoginError createUnexpectedError() {
        // Built through the deriving constructor, so the lookups use "error_unexpected_error" and
        // "error_description_unexpected_error_occurred".
        return new LoginError(UNEXPECTED_ERROR_TITLE, UNEXPECTED_ERROR_DESCRIPTION);
    }

    /**
     * Creates a `ConnectionError` that can be used for
     * an error state dealing with the network.
     *
     * @return A `Connection Error` login error.
     */
    public static LoginError createConnectionError() {
        // Uses the same code 80000 as Error.createTaroIOError. "connection_error" is looked up
        // directly as a resource name, without a prefix.
        return new LoginError("80000",
                CONNECTION_ERROR_DESCRIPTION,
                "80000",
                CONNECTION_ERROR_DESCRIPTION);
    }
}
