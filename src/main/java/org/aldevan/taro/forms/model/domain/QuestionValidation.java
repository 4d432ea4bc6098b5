/*
 * Immutable pair of a regex and its flags. A null or empty regex means there is nothing to check,
 * and null flags read as none.
 */
package org.aldevan.taro.forms.model.domain;

/**
 * Regular expression an answer must match, with its JavaScript-style flags (e.g. "i", "m").
 */
public class QuestionValidation {
    /**
     * May be null or empty, in which case notEmpty is false.
     */
    private final String mRegex;
    private final String mFlags;

    public QuestionValidation(String regex, String flags) {
        mRegex = regex;
        mFlags = flags;
    }

    public String getRegex() {
        return mRegex;
    }

    /**
     * Missing flags are reported as "", so callers can read them without a null check.
     */
    public String getFlags() {
        return mFlags == null ? "" : mFlags;
    }

    /**
     * True when there is a regex to check.
     */
    public boolean notEmpty() {
        return mRegex != null && !mRegex.isEmpty();
    }
}
