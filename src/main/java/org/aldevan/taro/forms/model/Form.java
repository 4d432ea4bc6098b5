/*
 * One survey version whose identity is its version id alone. equals and hashCode ignore the title
 * and the version number, so two entries with the same id count once in a HashSet.
 */
package org.aldevan.taro.forms.model;

/**
 * A survey version used by collect data tasks: its id (the form id to download), title and
 * version number. Forms with the same id are equal.
 */
public class Form {
    private final String mVersionId;
    private final String mTitle;
    private final int mVersionNumber;

    public Form(String versionId, String title, int versionNumber) {
        mVersionId = versionId;
        mTitle = title;
        mVersionNumber = versionNumber;
    }

    public String getVersionId() {
        return mVersionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getVersionNumber() {
        return mVersionNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Form form = (Form) o;
        // Two forms with null ids are equal; hashCode gives 0 for a null id to match.
        return mVersionId == null ? form.mVersionId == null : mVersionId.equals(form.mVersionId);
    }

    @Override
    public int hashCode() {
        return mVersionId != null ? mVersionId.hashCode() : 0;
    }
}
