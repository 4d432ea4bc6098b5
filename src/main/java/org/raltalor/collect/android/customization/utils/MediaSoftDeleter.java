/*
 * Process-wide singleton keeping a list of media files renamed to a backup beside them.
 * markLastFile adds to the list; revertChanges then undoes the list or commitChanges makes it
 * final, and both empty it. Every method synchronizes on the one instance, so calls from different
 * threads never interleave on the list.
 */
package org.raltalor.collect.android.customization.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes media files of a form instance softly: a file taken out of the instance (its answer
 * replaced, its repeat removed) is renamed to "name.bak" beside it, and only goes for good when the
 * instance is saved. Leaving the form without saving puts the files back.
 */
public final class MediaSoftDeleter {

    private static final String BACKUP_EXTENSION = ".bak";

    private static MediaSoftDeleter sInstance;

    private final List<File> mMarkedFiles = new ArrayList<File>();

    private MediaSoftDeleter() {
    }

    public static synchronized MediaSoftDeleter getInstance() {
        if (sInstance == null) {
            sInstance = new MediaSoftDeleter();
        }
        return sInstance;
    }

    /**
     * Takes the file out of the instance until the next save. A file that is not there is
     * ignored.
     */
    public synchronized void markLastFile(String path) {
        File file = new File(path);
        // A file is listed only when its rename worked, so revert and commit touch only files that
        // have a backup; e.g. photo.jpg becomes photo.jpg.bak.
        if (file.exists() && file.renameTo(backupOf(file))) {
            mMarkedFiles.add(file);
        }
    }

    /**
     * Puts back every file taken out since the last save.
     */
    public synchronized void revertChanges() {
        for (File file : mMarkedFiles) {
            backupOf(file).renameTo(file);
        }
        // The list is cleared whether or not each rename back succeeded.
        mMarkedFiles.clear();
    }

    /**
     * Deletes for good every file taken out since the last save; called once the instance is
     * saved.
     */
    public synchronized void commitChanges() {
        for (File file : mMarkedFiles) {
            backupOf(file).delete();
        }
        mMarkedFiles.clear();
    }

    private static File backupOf(File file) {
        return new File(file.getPath() + BACKUP_EXTENSION);
    }
}
