/*
 * Reports and prunes on-device log storage. processLogsFiles, alone or through getLogsSize, walks
 * the stacktraces and logs directories, summing file sizes and collecting files older than seven
 * days. clearLogs then records the current time as the last clearing time, deletes the collected
 * files and removes database rows older than seven days. clearLogs deletes only files gathered by
 * an earlier scan, so a scan must run first.
 */
package org.aldevan.taro.application.logs;

import android.content.SharedPreferences;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.aldevan.taro.application.Directory;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.utilities.SizeFormatter;

public class TaroLogsManager {

    /**
     * 604,800,000 milliseconds, which fits in an int, so the multiplication does not overflow
     * before widening to long.
     */
    private final static long INTERVAL = 1000 * 60 * 60 * 24 * 7; // 7 days

    private List<File> filesToRemove = new ArrayList<File>();

    public String getLogsSize() {
        SizeFormatter sizeFormatter = new SizeFormatter();
        long currentTime = System.currentTimeMillis();

        processLogsFiles(sizeFormatter, currentTime);

        // Adding database size
        sizeFormatter.add(new File(Directory.getInstance().getDatabasesPath(), "taro_logs.db").length());

        return sizeFormatter.toString();
    }

    public String getLastClearingOperation() {
        SharedPreferences preferences = Taro.getInstance().getTaroSharedPreferences();
        String key = "";
        String preferencesString = preferences.getString(key, "");

        String visibleDate = "";
        if(preferencesString.length() != 0) {
            Long timeStamp;
            try{
                timeStamp = Long.parseLong(preferencesString);
            }
            catch(NumberFormatException e){
                // An unparsable stored value falls back to epoch time 0 instead of failing.
                timeStamp = 0l;
            }

            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT, Locale.getDefault());
            visibleDate = dateFormat.format(new Date(timeStamp));
        }

        return visibleDate;
    }

    public void clearLogs() {
        Taro.getInstance().setPreferenceString("", String.valueOf(System.currentTimeMillis()));
        for(File file : filesToRemove) {
            file.delete();
        }
        TaroLogger taroLogger = Taro.getInstance().getTaroLogger();
        // Example: at 1,000,000,000,000 ms the limit is 999,395,200,000, so only rows stamped
        // earlier are deleted.
        long limitTimestamp = System.currentTimeMillis() - INTERVAL;
        taroLogger.clearLogsDatabase(limitTimestamp);
    }

    public void processLogsFiles() {
        SizeFormatter sizeFormatter = new SizeFormatter();
        long currentTime = System.currentTimeMillis();

        processLogsFiles(sizeFormatter, currentTime);
    }

    public void processLogsFiles(SizeFormatter sizeFormatter, long currentTime) {
        File stacktracesDir = new File(Directory.getInstance().getStacktracesPath());
        File logsDir = new File(Directory.getInstance().getLogsPath());

        processDirectory(sizeFormatter, currentTime, stacktracesDir);
        processDirectory(sizeFormatter, currentTime, logsDir);
    }

    private void processDirectory(SizeFormatter sizeFormatter, long currentTime, File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    sizeFormatter.add(file.length());
                    // Example: a file last modified eight days ago differs by 691,200,000 ms,
                    // above INTERVAL, so it is queued for removal; only the directory's top-level
                    // entries are examined.
                    if (currentTime - file.lastModified() > INTERVAL) {
                        filesToRemove.add(file);
                    }
                }
            }
        }
    }
}
