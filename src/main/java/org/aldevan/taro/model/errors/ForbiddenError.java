/*
 * Turns a received forbidden error into one with code "00003" whose message names the Apex class
 * picked out of the original text.
 */
package org.aldevan.taro.model.errors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;

public final class ForbiddenError extends Error {

    public static ForbiddenError noAccessToTheApexClassError(Error e) {
        // The reluctant {2,}? stops after two capitalised words, so in "no access to MyApexClass"
        // the match is "MyApex". No match leaves the name empty.
        Pattern pattern = Pattern.compile("([A-Z][a-z]+){2,}?");
        Matcher matcher = pattern.matcher(e.getErrorMessage());

        String disabledApexClassName;
        if (matcher.find()) {
            disabledApexClassName = matcher.group();
        } else {
            disabledApexClassName = "";
        }

        String errorMessage = String.format(Taro.getInstance().getString(R.string.no_access_to_apex_class_error), disabledApexClassName);
        return new ForbiddenError(errorMessage);
    }

    private ForbiddenError(String errorMessage) {
        super("00003", errorMessage, "");
    }
}
