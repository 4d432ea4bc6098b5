/*
 * Holds the metadata of one downloaded XForm as an immutable value. Instances are built only
 * through fromFormInfoMap, which reads the parsed XML map and derives the media folder path from
 * the file path.
 */
package org.aldevan.taro.dtos;

import java.util.Map;

import org.raltalor.collect.android.utilities.FileUtils;

/**
 * What is stored about a downloaded XForm: the title, form id, version and submission URI read
 * from the file, the file's path and the folder of its media files.
 */
public class FormMetadataDto {
    /**
     * Appended to the file path, minus its extension, to name the media folder.
     */
    private static final String MEDIA_FOLDER_SUFFIX = "-media";

    private final String mTitle;
    private final String mFormId;
    private final String mVersion;
    private final String mSubmissionUri;
    private final String mFormFilePath;
    private final String mFormMediaPath;

    /**
     * Private, so every instance comes from fromFormInfoMap and gets its media path derived the
     * same way.
     */
    private FormMetadataDto(String title, String formId, String version, String submissionUri,
                            String formFilePath, String formMediaPath) {
        mTitle = title;
        mFormId = formId;
        mVersion = version;
        mSubmissionUri = submissionUri;
        mFormFilePath = formFilePath;
        mFormMediaPath = formMediaPath;
    }

    /**
     * Builds the metadata from the map FileUtils.parseXML gives for the file at formFilePath. The
     * media folder sits beside the file, named after it without its extension, e.g.
     * ".../forms/survey.xml" gives ".../forms/survey-media".
     */
    public static FormMetadataDto fromFormInfoMap(Map<String, String> formInfo, String formFilePath) {
        // A dot counts as the extension only when it comes after the last slash. For "/a.b/form"
        // the dot is at 2 and the slash at 4, so the whole path is kept and the media folder is
        // "/a.b/form-media". With no dot, -1 is never greater, so the whole path is kept as well.
        int extensionIndex = formFilePath.lastIndexOf('.');
        String basePath = extensionIndex > formFilePath.lastIndexOf('/')
                ? formFilePath.substring(0, extensionIndex) : formFilePath;

        // Keys missing from the map leave the matching fields null; nothing here checks them.
        return new FormMetadataDto(formInfo.get(FileUtils.TITLE),
                formInfo.get(FileUtils.FORMID),
                formInfo.get(FileUtils.VERSION),
                formInfo.get(FileUtils.SUBMISSIONURI),
                formFilePath,
                basePath + MEDIA_FOLDER_SUFFIX);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getFormId() {
        return mFormId;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getSubmissionUri() {
        return mSubmissionUri;
    }

    public String getFormFilePath() {
        return mFormFilePath;
    }

    public String getFormMediaPath() {
        return mFormMediaPath;
    }
}
