/*
 * Handles uncaught exceptions. It sends a short description to analytics, writes the stack trace
 * to a file when a path was given, then logs and dumps the app log and logs to logcat. Finally it
 * passes the exception on to the default handler that was in place when this object was
 * constructed.
 */
package org.aldevan.taro.exceptions;

import com.google.android.gms.analytics.StandardExceptionParser;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.application.logs.TaroLogger;
import org.aldevan.taro.model.TaroLogItem;

/**
 * Unchecked exceptions handler
 */
public class TaroExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;
    private String localPath;
    private TaroLogger taroLogger;

    /*
     * if localPath is null, the stack trace is not written to a file
     */
    public TaroExceptionHandler(String localPath, TaroLogger taroLogger) {
        this.localPath = localPath;
        this.taroLogger = taroLogger;
        // The handler is captured at construction, so construct this object before registering it
        // as the default. The captured handler receives every exception last.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Stays empty in the log item when localPath is null and no file is written.
        String stacktracePath = "";

        Taro.getInstance().addExceptionToAnalytics(getExceptionDescription(e));

        if(localPath != null) {
            stacktracePath = Taro.getInstance().writeStackTraceToFile(e, localPath);
        }

        // Logged before dumpLogs so the crash entry is already recorded when the log is dumped.
        taroLogger.logAction(new TaroLogItem("Uncaught Exception, stacktracePath saved to sdcard", stacktracePath , TaroExceptionHandler.class.getSimpleName()));

        taroLogger.dumpLogs();

        taroLogger.logExceptionToLogCat(e);

        // Passing on to the previous handler keeps its usual crash handling. If no default handler
        // existed at construction, this call throws NullPointerException.
        defaultUEH.uncaughtException(t, e);
    }

    private String getExceptionDescription(Throwable ex){
        // No extra package names and a null thread name are passed, so the description is built
        // from the throwable alone.
        return new StandardExceptionParser(Taro.getInstance().getApplicationContext(), null)
                .getDescription(null, ex);
    }
}
