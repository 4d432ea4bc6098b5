/*
 * Gathers a fixed list of paths into one zip written inside the root folder. zipFiles makes the
 * folder and asks the resolver for the archive name. It then takes each existing path, names it
 * through getEntryName and walks folders in addToZip. The archive's own file is skipped wherever
 * it turns up, so zipping the root folder never reads the zip being written. The stream is closed
 * even when an entry fails, which leaves a partial archive.
 */
package org.aldevan.taro.utilities.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files and folders into one archive in a root folder. Entries under the root keep their
 * path relative to it ("logs/x_log_dump.txt"); any other path is stored under its own name
 * ("shared_prefs/taro.xml" for the folder ".../shared_prefs"). Paths that do not exist are
 * skipped.
 */
public class FilesZipper {

    /**
     * Names the archive to write.
     */
    public interface OutputArchiveFileNameResolver {

        /**
         * @return the archive's file name, without a folder, e.g. "logs_20150101.zip"
         */
        String getOutputArchiveFileName();
    }

    private final OutputArchiveFileNameResolver mOutputArchiveFileNameResolver;
    private final File mRootDir;
    private final String[] mPaths;

    /**
     * Paths are stored as given and only checked for existence when zipFiles runs.
     */
    public FilesZipper(OutputArchiveFileNameResolver outputArchiveFileNameResolver, String rootDir, String... paths) {
        mOutputArchiveFileNameResolver = outputArchiveFileNameResolver;
        mRootDir = new File(rootDir);
        mPaths = paths;
    }

    /**
     * Writes the archive into the root folder, replacing a file of the same name.
     *
     * @return the archive's absolute path
     */
    public String zipFiles() throws IOException {
        // The result is ignored. If the folder cannot be made, the FileOutputStream below throws
        // FileNotFoundException.
        mRootDir.mkdirs();
        // The resolver is asked on every call, so a resolver that changes its answer gives a new
        // archive each run.
        File archive = new File(mRootDir, mOutputArchiveFileNameResolver.getOutputArchiveFileName());

        ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(archive));
        try {
            for (String path : mPaths) {
                File file = new File(path);
                // A missing path is dropped; it does not fail the archive.
                if (file.exists()) {
                    addToZip(zipOutputStream, file, getEntryName(file), archive);
                }
            }
        } finally {
            zipOutputStream.close();
        }

        return archive.getAbsolutePath();
    }

    private String getEntryName(File file) throws IOException {
        // The trailing separator keeps a sibling such as "/data/logs2" from matching the root
        // "/data/logs" by prefix. Canonical paths resolve "..", so "/data/logs/../x" does not
        // count as inside the root.
        String rootPath = mRootDir.getCanonicalPath() + File.separator;
        String filePath = file.getCanonicalPath();
        // With root /data/app, the file /data/app/logs/a.txt gives "logs/a.txt", and the folder
        // /data/other/prefs gives "prefs".
        return filePath.startsWith(rootPath) ? filePath.substring(rootPath.length()) : file.getName();
    }

    private void addToZip(ZipOutputStream zipOutputStream, File file, String entryName, File archive) throws IOException {
        if (file.isDirectory()) {
            // listFiles returns null when the folder cannot be read, and such a folder is skipped.
            // An empty folder adds no entry at all.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children are always joined with "/", so names stay in zip form however deep
                    // the walk goes.
                    addToZip(zipOutputStream, child, entryName + "/" + child.getName(), archive);
                }
            }
        } else if (!file.getCanonicalPath().equals(archive.getCanonicalPath())) {
            // Zip entry names use forward slashes, so platform separators coming from getEntryName
            // are converted.
            zipOutputStream.putNextEntry(new ZipEntry(entryName.replace(File.separatorChar, '/')));
            InputStream inputStream = new FileInputStream(file);
            try {
                // copyStreams flushes but does not close. Closing the zip stream here would end
                // the whole archive.
                IOUtils.copyStreams(inputStream, zipOutputStream);
            } finally {
                inputStream.close();
            }
            zipOutputStream.closeEntry();
        }
    }
}
