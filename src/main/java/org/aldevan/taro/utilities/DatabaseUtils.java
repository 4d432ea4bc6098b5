/*
 * Places database files in the folder that Directory reports, joining folder and file name with
 * the platform separator.
 */
package org.aldevan.taro.utilities;

import android.content.Context;

import java.io.File;

import org.aldevan.taro.application.Directory;

/**
 * Where the app's own database files are kept.
 */
public final class DatabaseUtils {

    private DatabaseUtils() {
    }

    /**
     * Path of a database file in the Directory databases folder. Directory.init must have run
     * (Taro.onCreate does it).
     *
     * @param context context of the helper asking; the folder does not depend on it
     * @param name    database file name, e.g. "job_templates.db"
     * @return the absolute path of the file
     */
    public static String getTaroDatabasePath(Context context, String name) {
        // A plain string join: a name with separators of its own becomes a nested path, and no
        // folder is created here.
        return Directory.getInstance().getDatabasesPath() + File.separator + name;
    }
}
