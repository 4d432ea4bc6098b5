/*
 * Wraps the error list of a multi-file download; hasErrors is true when the list holds any error.
 */
package org.aldevan.taro.model;

import java.util.List;

import org.aldevan.taro.model.errors.ResponseError;

/**
 * The errors of a download of several files (forms, cascading selects).
 */
public class DownloadResourcesResult {

    private final List<ResponseError> mResponseErrorList;

    public DownloadResourcesResult(List<ResponseError> responseErrorList) {
        // Stored as given; it must not be null, since hasErrors calls isEmpty on it.
        mResponseErrorList = responseErrorList;
    }

    public boolean hasErrors() {
        return !mResponseErrorList.isEmpty();
    }

    public List<ResponseError> getResponseErrorList() {
        return mResponseErrorList;
    }
}
