/*
 * Adds file helpers on top of the inherited collect FileUtils: extension checks, recursive
 * deletion, directory listing, and writing stack traces, logs and plain text to files. Stack trace
 * and log files get their paths from generateFileName, which joins a directory, the current date
 * formatted by Taro's internal formatter and a suffix. Log files also get a random part and are
 * written through the security encryptor's output stream.
 */
package org.aldevan.taro.utilities;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.syterio.taro.commons.security.Security;

public final class FileUtils extends org.raltalor.collect.android.utilities.FileUtils {
	private FileUtils() {}
	
	public static final String DATABASE_FILE_SUFFIX = ".db";
	public static final String LOG_SUFFIX = "_log_dump.txt";
	private static final String STACKTRACE_SUFFIX = "_stacktrace.txt";

	/**
	 * Recurses into subdirectories first, then deletes each plain file whose name does not end in
	 * .db. Directories themselves, even emptied ones, are kept, and a missing dir does nothing.
	 */
	public static void deleteAllFilesExceptDatabases(final File dir) {

		if (dir.exists()) {
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					deleteAllFilesExceptDatabases(file);
				}
				if (!file.getName().endsWith(DATABASE_FILE_SUFFIX)
						&& !file.isDirectory()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Checks only the ending, case-sensitively, so "photo.JPG" returns false and any name ending
	 * in jpg, even without a dot, returns true.
	 */
	public static boolean checkIfHasJpegExtension(String fileName) {
		return fileName.endsWith("jpg") || fileName.endsWith("jpeg");
	}

	public static boolean checkIfHasGifExtension(String fileName) {
		return fileName.endsWith("gif");
	}

	public static boolean checkIfHasPngExtension(String fileName) {
		return fileName.endsWith("png");
	}

	public static boolean checkIfHasDbExtension(String fileName) {
		return fileName.endsWith(DATABASE_FILE_SUFFIX);
	}

	/**
	 * Creates the directory if needed and names the file by date alone, so a trace with the same
	 * formatted date replaces the earlier file. On IOException the failure is logged and the path
	 * is still returned.
	 */
	public static String writeStackTraceToFile(Throwable throwable,
			String localPath) {
		String filePath;
		final File dir = new File(localPath);
		dir.mkdirs();

		filePath = generateFileName(localPath, new Date(), STACKTRACE_SUFFIX, false);
		final File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();
			PrintWriter printWriter = new PrintWriter(file);
			throwable.printStackTrace(printWriter);
			printWriter.close();
		} catch (IOException e) {
			final TaroLogger taroLogger = Taro.getInstance().getTaroLogger();
			taroLogger.logAction("Couldn't save stacktrace to sd card");
			taroLogger.logExceptionToLogCat(e);
		}
		return filePath;
	}
	
	/**
	 * For example, localPath /logs with randomText true gives /logs, the separator, the formatted
	 * date, an underscore, a Math.random value such as 0.42 and the suffix.
	 */
	public static String generateFileName(String localPath, Date date, String fileSuffix, boolean randomText) {
		StringBuilder filePathBuilder = new StringBuilder();
		filePathBuilder.append(localPath);
		filePathBuilder.append(File.separator);
		filePathBuilder.append(Taro.TARO_INTERNAL_DATE_FORMATTER.format(date));
		if (randomText) {
			filePathBuilder.append("_").append(Math.random());
		}
		filePathBuilder.append(fileSuffix);		
		return filePathBuilder.toString();
	}
	
	public static String saveLogsToFile(final List<?> logs) {
		return saveLogsToFile("", logs);
	}
	
	public static String saveLogsToFile(String data, final List<?> logs) {
		// Null or empty log lists are rejected before any directory or file is created.
		if ((logs == null) || (logs.size() == 0)) {
			throw new IllegalArgumentException("Logs can not be empty nor null");
		}
		
		File dir = new File(TaroLogger.getTaroLogFilesDir());
		dir.mkdirs();
		
		final String filePath = generateFileName(TaroLogger.getTaroLogFilesDir(), new Date(), LOG_SUFFIX, true);
		final File file = new File(filePath);				
		
		PrintWriter out = null;
		
		try {			
			file.createNewFile();
			out = new PrintWriter(Security.getInstance().getEncryptor().getEncryptedFileOutputStream(file));		
			
			// The data string is written as the first line (an empty line for the one-argument
			// overload), followed by one line per log entry's toString.
			out.println(data);
			out.flush();
			
			for (Object log : logs) {
				out.println(log.toString());
				out.flush();
			}						

		} catch (IOException e) {
			Log.e(TaroLogger.TARO_TAG, "Couldn't save logs to sd card");
			Log.w(TaroLogger.TARO_TAG, e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
		
		// Returned even if writing failed, so this value alone does not show success.
		return filePath;
	}
	
	public static boolean fileExists(String path) {
		boolean exists = false;
		if (path != null) {			
			File f = new File(path);
			exists = f.exists();					
		}
		
		return exists;
	}
	
	/**
	 * File.length returns 0 for a missing file, so a nonexistent path gives false, as an empty
	 * file or a null path does.
	 */
	public static boolean fileLengthBiggerThanZero(String path) {
		boolean biggerThanZero = false;
		if (path != null) {			
			File f = new File(path);
			if (f.length() > 0) {
				biggerThanZero = true;
			} else {
				biggerThanZero = false;
			}	
		}
		
		return biggerThanZero;
	}
	
	public static void writeToFile(String filePath, String data){
        try {
            File file = new File(filePath);
            Writer output = new BufferedWriter(new FileWriter(file));
            try {
                output.write(data);
            } finally {
                output.close();
            }
		} catch (IOException e) {
			Log.w(TaroLogger.TARO_TAG, e);
		}
    }
    
	/**
	 * Deletes children before their parent, since a directory must be empty to be removed.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
	        if (fileOrDirectory.isDirectory()) {
	            for (File child : fileOrDirectory.listFiles()) {
	                deleteRecursive(child);
	            }
	        }

	        fileOrDirectory.delete();
	    }
	
	public static void deleteRecursive(File[] fileArray) {
        for (File fileOrDirectory : fileArray) {
			deleteRecursive(fileOrDirectory);
		}
    }
	
	public static File[] getFilesFromDirectory(String directoryPath) {
		return getFilesFromDirectory(directoryPath, null);
	}
	
	/**
	 * Returns an empty array when the directory does not exist; a null filter lists every entry.
	 */
	public static File[] getFilesFromDirectory(String directoryPath, FilenameFilter filenameFilter) {
		File dir = new File(directoryPath);	
		File[] mediaFiles = new File[0];
		if (dir.exists()) { 
			mediaFiles = dir.listFiles(filenameFilter);			
		}
		
		return mediaFiles;
	}
	
}
