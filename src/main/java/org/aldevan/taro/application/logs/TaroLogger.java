/*
 * Collects app log entries and echoes each to logcat; when on-device recording is enabled it also
 * queues them in memory before persisting them through TaroLogsSQLiteHelper. A three-thread
 * scheduled executor flushes the queue every 300 seconds and appends a memory report every 300
 * seconds. Every 12000 seconds it dumps the stored rows to a file headed by device details, then
 * empties the table. The queue is also flushed when it grows past 1000 entries, on dump and on
 * close. The database handle stays null until open runs or the Context constructor is used.
 */
package org.aldevan.taro.application.logs;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.databases.SQLhelpers.TaroLogsSQLiteHelper;
import org.aldevan.taro.databases.TaroDBOpenHelper;
import org.aldevan.taro.model.TaroLogItem;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.utilities.FileUtils;
import org.syterio.taro.commons.application.logs.Logger;

/**
 * Logs everything.
 */
public class TaroLogger implements Logger {

    public static final String TARO_TAG = "TaroWorksLog";

    /**
     * Queue length that triggers an immediate flush; the check is strictly greater, so the flush
     * happens when the 1001st entry is queued.
     */
    public static final int MAX_LOG_NUMBER = 1000;
    public static final int LOG_QUEUE_SAVE_PERIOD = 300; //seconds

    public static final int MEMORY_INFO_DUMP_PERIOD = 300; //seconds

    public static final int LOG_DUMP_PERIOD = 12000; //seconds

    public static final String MESSAGE_TOO_LONG = "Log message too long so it has been saved to file: ";

    /**
     * Messages longer than this many characters are written to their own file, and the entry's
     * message is replaced by MESSAGE_TOO_LONG plus that file's path.
     */
    public static final int MAX_LOG_MESSAGE_SIZE = 1000;

    private static final String DEVICE_INFO 	=  "DEVICE INFO: " + "\n"
            + "BOARD: " + android.os.Build.BOARD + "\n"
            + "BRAND: " + android.os.Build.BRAND + "\n"
            + "CPU_ABI: " + android.os.Build.CPU_ABI + "\n"
            + "DEVICE: " + android.os.Build.DEVICE + "\n"
            + "DISPLAY: " + android.os.Build.DISPLAY + "\n"
            + "FINGERPRINT: " + android.os.Build.FINGERPRINT + "\n"
            + "HOST: " + android.os.Build.HOST + "\n"
            + "ID: " + android.os.Build.ID + "\n"
            + "MANUFACTURER: " + android.os.Build.MANUFACTURER + "\n"
            + "MODEL: " + android.os.Build.MODEL + "\n"
            + "PRODUCT: " + android.os.Build.PRODUCT + "\n"
            + "TAGS: " + android.os.Build.TAGS + "\n"
            + "TYPE: " + android.os.Build.TYPE + "\n"
            + "USER: " + android.os.Build.USER + "\n"
            + "VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT + "\n"
            + "Build.VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE + "\n"
            + "VERSION.CODENAME: " + android.os.Build.VERSION.CODENAME + "\n"
            + "VERSION.INCREMENTAL: " + android.os.Build.VERSION.INCREMENTAL + "\n";

    /**
     * Static, so the most recently constructed logger sets the directory that clearLogs empties
     * for all instances.
     */
    private static String sTaroLogFilesDir;

    private SQLiteDatabase database;
    private TaroLogsSQLiteHelper dbHelper;
    private Collection<TaroLogItem> logQueue;
    private ScheduledThreadPoolExecutor executor;

    public static String getTaroLogFilesDir() {
        return sTaroLogFilesDir;
    }

    public static void setTaroLogFilesDir(String taroLogFilesDir) {
        sTaroLogFilesDir = taroLogFilesDir;
    }

    /**
     * Requires Directory and TaroDBOpenHelper to be ready. The first run of each timer task comes
     * one full period after construction, not immediately.
     */
    public TaroLogger() {
        setTaroLogFilesDir(Directory.getInstance().getLogsPath());
        dbHelper = TaroDBOpenHelper.getInstance().getTaroLogsSQLiteHelper();
        // The collection is synchronized because the timer threads and callers share it. The
        // add-check-flush sequence, the flush, the dump and the clear are additionally locked on
        // this.
        logQueue = Collections.synchronizedCollection(new ArrayList<TaroLogItem>());
        // Three threads let the flush, memory and dump tasks run at the same time, which is why
        // the queue and database steps lock on this. An exception escaping a task's run cancels
        // that task's later runs, as scheduleAtFixedRate specifies.
        ScheduledThreadPoolExecutor es = new ScheduledThreadPoolExecutor(3);
        executor = es;
        es.scheduleAtFixedRate(new SaveLogQueueTimerTask(), LOG_QUEUE_SAVE_PERIOD, LOG_QUEUE_SAVE_PERIOD, TimeUnit.SECONDS);
        es.scheduleAtFixedRate(new MemoryInfoDumpTimerTask(), MEMORY_INFO_DUMP_PERIOD, MEMORY_INFO_DUMP_PERIOD, TimeUnit.SECONDS);
        es.scheduleAtFixedRate(new LogDumpTimerTask(), LOG_DUMP_PERIOD, LOG_DUMP_PERIOD, TimeUnit.SECONDS);
    }

    public TaroLogger(Context context) {
        this();
        dbHelper = new TaroLogsSQLiteHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Shutting the executor down first stops further timer runs; the final flush then writes
     * whatever is queued before the helper closes the database.
     */
    public void close() {
        executor.shutdown();
        saveLogsToDB();
        dbHelper.close(); // This database is open for a long time so we need to close it.
    }

    /**
     * Synchronized so no concurrent flush can insert rows between the read and the clear, which
     * would delete them without writing them to the file. Returns the file path, or an empty
     * string when the table held no rows; the table is cleared either way.
     */
    public synchronized String dumpLogs() {
        saveLogsToDB();
        List<TaroLogItem> logs = retrieveLogs();
        String path = "";
        if (logs.size() > 0) {
            path = FileUtils.saveLogsToFile(generateLogPrefix(), logs);
        }
        clearLogsDatabase();
        return path;
    }

    /**
     * Drops queued entries, all stored rows and the files under sTaroLogFilesDir, under the same
     * lock as flushing.
     */
    public synchronized void clearLogs() {
        logQueue.clear();
        clearLogsDatabase();
        clearLogsFiles();
    }

    @Override
    public void logException(String logType, Throwable exception) {
        // Only the exception's message is logged, not its stack trace; a null message becomes the
        // text null in logAction.
        logAction(logType, exception.getMessage());
    }

    public void logAction(String logMessage) {
        logAction(new TaroLogItem(logMessage));
    }

    @Override
    public void logAction(String logType, String logMessage) {
        logAction(new TaroLogItem(logType, logMessage));
    }

    public void logAction(TaroLogItem log) {
        String message = log.getMessage();
        if (message == null) {
            // An exception with no message, such as a NullPointerException, is stored as logcat
            // shows it.
            message = "null";
            log.setMessage(message);
        }
        // Logcat receives the full message before any long-message substitution, whatever the
        // recording setting.
        logToLogCat(log);
        if (Taro.getInstance().isRecordingLogsOnDevice()) {
            // Example: a 2500-character message is saved to a file, and the queued entry carries
            // only the prefix and that path.
            if (message.length() > MAX_LOG_MESSAGE_SIZE) {
                log.setAdditionalFilePath(FileUtils.saveLogsToFile(java.util.Arrays.asList(message)));
                log.setMessage(MESSAGE_TOO_LONG + log.getAdditionalFilePath());
            }
            // Adding and the size check share one lock, so two callers cannot both see an
            // oversized queue and flush twice, and a timer flush cannot clear the queue between
            // the add and the check.
            synchronized (this) {
                logQueue.add(log);
                if (logQueue.size() > MAX_LOG_NUMBER) {
                    saveLogsToDB();
                }
            }
        }
    }

    /**
     * The operation runs on a new thread only while recording is enabled; otherwise it is dropped
     * without running.
     */
    public void runLogOperationInTheBackground(Runnable redactionOp) {
        if (Taro.getInstance().isRecordingLogsOnDevice()) {
            Thread redactionThread = new Thread(redactionOp);
            redactionThread.start();
        }
    }

    public void logToLogCat(TaroLogItem log) {
        // Long messages are split into chunks of 1000 characters
        String messageText = log.toString();
        int length = messageText.length();
        // Example: a 2500-character text is logged as characters 0-999, 1000-1999 and 2000-2499; a
        // text of exactly 1000 characters goes out in one call.
        if (length > 1000) {
            for (int i = 0; i < length; i += 1000) {
                if (length > i + 1000) {
                    Log.d(TARO_TAG, messageText.substring(i, i + 1000));
                } else {
                    Log.d(TARO_TAG, messageText.substring(i));
                }
            }
        } else {
            Log.d(TARO_TAG, messageText);
        }
    }

    public void logExceptionToLogCat(Throwable t) {
        Log.e(TARO_TAG, "RUNTIME EXCEPTION", t);
    }

    public void logErrorContent(String logType, ResponseError responseError) {
        if (responseError != null && responseError.getErrors() != null) {
            // Each error yields two entries, preceded by a submission line when the response has a
            // submission id, so that line repeats once per error.
            for (org.aldevan.taro.model.errors.Error thisERROR : responseError.getErrors()) {
                if (responseError.getSubmissionId() != null) {
                    logAction(logType, "Form error, submissionID: " + responseError.getSubmissionId());
                }
                logAction(logType, "Response has error : " + thisERROR.getErrorMessage());
                logAction(logType, thisERROR.getErrorCodeAsInteger()  + " : " + thisERROR.getErrorMessageTranslation());
            }
        }
    }

    public void saveLogsToDB() {
        synchronized (this) {
            // While database is null the queue is left intact, so entries accumulate until a
            // handle exists. The queue is cleared only after insertLog returns; if it throws, the
            // entries stay queued.
            if (database != null) {
                if (!logQueue.isEmpty()) {
                    Log.d(TaroLogger.TARO_TAG, "Saving logs to DB.");
                    dbHelper.insertLog(database, logQueue);
                    Log.d(TaroLogger.TARO_TAG, "Saved logs to DB with success.");
                    logQueue.clear();
                }
            }
        }
    }

    /**
     * Deletes rows whose timestamp is below limitDate. Timestamps are epoch milliseconds, matching
     * how retrieveFromCursor rebuilds the Date. Protected so TaroLogsManager, in the same package,
     * can prune rows older than its interval.
     */
    protected void clearLogsDatabase(long limitDate) {
        if (database != null) {
            dbHelper.clearLogs(database, "timestamp" + " < ?", new String[]{String.valueOf(limitDate)});
        }
    }

    private void clearLogsDatabase() {
        if (database != null) {
            dbHelper.clearLogs(database);
        }
    }

    private void clearLogsFiles() {
        FileUtils.deleteAllFilesExceptDatabases(new File(getTaroLogFilesDir()));
    }

    /**
     * Returns an empty list when the database is null or no cursor comes back; the cursor is
     * closed even if building an item fails.
     */
    public List<TaroLogItem> retrieveLogs() {
        ArrayList<TaroLogItem> retrievedLogs = new ArrayList<TaroLogItem>();
        Cursor cursor;
        if (database != null) {
            cursor = dbHelper.retrieveLogs(database);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        retrievedLogs.add(retrieveFromCursor(cursor));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return retrievedLogs;
    }

    private TaroLogItem retrieveFromCursor(Cursor trackingCursor) {
        // Column indices are looked up by name for each row, so reading does not depend on the
        // table's column order.
        int logItemMessageCursorIndex = trackingCursor.getColumnIndex("message");
        int logItemAdditionalFilePathCursorIndex = trackingCursor.getColumnIndex("file");
        int logItemMessageTypeCursorIndex = trackingCursor.getColumnIndex("class");
        int logItemTimeStampCursorIndex = trackingCursor.getColumnIndex("timestamp");
        return TaroLogItem.recreateLog(
                trackingCursor.getString(logItemMessageCursorIndex),
                trackingCursor.getString(logItemAdditionalFilePathCursorIndex),
                trackingCursor.getString(logItemMessageTypeCursorIndex),
                new Date(trackingCursor.getLong(logItemTimeStampCursorIndex)));
    }

    private String generateLogPrefix() {
        StringBuilder stringBuilder = new StringBuilder(DEVICE_INFO);
        Taro taro = Taro.getInstance();
        // Without an application instance the prefix still holds the device details, with the
        // screen density reported as UNKNOWN.
        if (taro != null) {
            stringBuilder.append("SCREEN DENSITY: ").append(taro.getResources().getDisplayMetrics().densityDpi).append("\n");
            stringBuilder.append("#######").append("\n");
            stringBuilder.append("TARO VERSION: ").append(taro.getAppVersionCode()).append("\n");
            stringBuilder.append("#######").append("\n");
        } else {
            stringBuilder.append("SCREEN DENSITY: " + "UNKNOWN").append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Uses runtime heap figures plus, when an application instance exists, the system memory info;
     * the entry is tagged TaroMemoryInfo.
     */
    public TaroLogItem generateMemoryInfoLog() {
        StringBuilder stringBuilder = new StringBuilder("###### MEMORY DUMP ###### \n");

        stringBuilder.append("HEAP SIZE: ").append(Runtime.getRuntime().maxMemory()).append("\n");
        stringBuilder.append("HEAP USAGE: ").append(Runtime.getRuntime().totalMemory()).append("\n");
        stringBuilder.append("HEAP REMAINING: ").append(Runtime.getRuntime().freeMemory()).append("\n");
        stringBuilder.append("NATIVE HEAP USAGE: ").append(android.os.Debug.getNativeHeapAllocatedSize()).append("\n");

        Taro taroApp = Taro.getInstance();
        if (taroApp != null) {
            ActivityManager.MemoryInfo memoryInfo = taroApp.getMemoryInfo();
            stringBuilder.append("MEMORY AVAILABLE: ").append(memoryInfo.availMem).append("\n");
            stringBuilder.append("LOW MEMORY: ").append(memoryInfo.lowMemory).append("\n");
            stringBuilder.append("LOW MEMORY THRESHOLD: ").append(memoryInfo.threshold).append("\n");
            stringBuilder.append("################# ").append("\n");
        }

        return new TaroLogItem("TaroMemoryInfo", stringBuilder.toString());
    }

    private class SaveLogQueueTimerTask extends TimerTask {

        @Override
        public void run() {
            saveLogsToDB();
        }
    }

    private class MemoryInfoDumpTimerTask extends TimerTask {

        @Override
        public void run() {
            // The report is built and logged only while recording, so no logcat line appears
            // either when recording is off.
            if (Taro.getInstance().isRecordingLogsOnDevice()) {
                logAction(generateMemoryInfoLog());
            }
        }
    }

    private class LogDumpTimerTask extends TimerTask {

        @Override
        public void run() {
            dumpLogs();
        }
    }
}
