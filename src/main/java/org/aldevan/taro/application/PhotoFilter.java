/*
 * Serves as a FileFilter for listing a folder. accept first rejects folders, names starting with a
 * dot and names ending in .xml. In photo mode it then keeps only names that the FileUtils
 * extension checks take as JPEG, PNG or GIF.
 */
package org.aldevan.taro.application;

import java.io.File;
import java.io.FileFilter;

import org.aldevan.taro.utilities.FileUtils;

/**
 * Picks the attachments in a form instance's folder: every plain file except the instance XML
 * and hidden files, or, with photosOnly, the JPEG, PNG and GIF pictures only.
 */
public class PhotoFilter implements FileFilter {

    private static final String XML_EXTENSION = ".xml";

    private final boolean mPhotosOnly;

    public PhotoFilter(boolean photosOnly) {
        mPhotosOnly = photosOnly;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        // Folders are rejected before any name is checked, and the .xml check compares case as
        // written.
        if (!file.isFile() || name.startsWith(".") || name.endsWith(XML_EXTENSION)) {
            return false;
        }
        if (mPhotosOnly) {
            return FileUtils.checkIfHasJpegExtension(name) || FileUtils.checkIfHasPngExtension(name)
                    || FileUtils.checkIfHasGifExtension(name);
        }
        return true;
    }
}
