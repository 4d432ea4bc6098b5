/*
 * Parses a version name into a list of integers at construction. compareTo then walks both lists,
 * padding the shorter one with zeros. getAppVersionNameFromURL strips the query, the path and the
 * .apk suffix from a URL and extracts the version text from the file name. That text can then be
 * passed to the constructor.
 */
package org.aldevan.taro.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An app version name such as "4.4.1" or "4.4.1-demo", compared part by part as numbers. Only the
 * leading digits of each dot-separated part count, so "4.4.1-demo" compares as 4.4.1, and a
 * missing part counts as 0 ("4.4" equals "4.4.0").
 */
public class AppVersion implements Comparable<AppVersion> {

    /**
     * The version in an APK's file name: the first run of dot-separated numbers, with whatever
     * follows it ("TaroWorks-4.4.2-demo" gives "4.4.2-demo").
     */
    private static final Pattern VERSION_IN_FILE_NAME = Pattern.compile("\\d+(\\.\\d+)+.*$");

    /**
     * Anchored at the start, so a part with no leading digit, such as "beta", gives 0.
     */
    private static final Pattern LEADING_DIGITS = Pattern.compile("^\\d+");

    private final List<Integer> mParts = new ArrayList<Integer>();

    public AppVersion(String versionName) {
        // A null name leaves the list empty, which compares equal to "0".
        if (versionName != null) {
            // Example: "4.4.1-demo" splits into "4", "4" and "1-demo" and parses to [4, 4, 1]. A
            // part with too many digits for an int makes parseInt throw NumberFormatException.
            for (String part : versionName.split("\\.")) {
                Matcher matcher = LEADING_DIGITS.matcher(part);
                mParts.add(matcher.find() ? Integer.parseInt(matcher.group()) : 0);
            }
        }
    }

    /**
     * @return -1 when this version is older than the other, 0 when both are the same, 1 when
     *         this version is newer
     */
    @Override
    public int compareTo(AppVersion another) {
        int length = Math.max(mParts.size(), another.mParts.size());
        for (int i = 0; i < length; i++) {
            int thisPart = i < mParts.size() ? mParts.get(i) : 0;
            int otherPart = i < another.mParts.size() ? another.mParts.get(i) : 0;
            if (thisPart != otherPart) {
                // Parts compare as numbers, not text. "4.4" against "4.10" meets 4 against 10 at
                // the second part and returns -1.
                return thisPart < otherPart ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Reads the version name from the file name of an APK download URL, e.g.
     * "https://host/apk/TaroWorks-4.4.2.apk?x=1" gives "4.4.2". A file name without a version
     * gives "".
     */
    public static String getAppVersionNameFromURL(String url) {
        String fileName = url == null ? "" : url;
        int queryStart = fileName.indexOf('?');
        if (queryStart >= 0) {
            fileName = fileName.substring(0, queryStart);
        }
        // lastIndexOf gives -1 when there is no slash, so the whole string is kept.
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        // The suffix is matched case-insensitively, so ".APK" is removed too.
        if (fileName.toLowerCase().endsWith(".apk")) {
            fileName = fileName.substring(0, fileName.length() - ".apk".length());
        }

        // find returns the first match, which needs at least one dot part. In "v2-4.4" the lone 2
        // is skipped and "4.4" is returned.
        Matcher matcher = VERSION_IN_FILE_NAME.matcher(fileName);
        return matcher.find() ? matcher.group() : "";
    }
}
