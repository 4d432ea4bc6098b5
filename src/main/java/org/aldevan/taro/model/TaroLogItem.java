/*
 * Represents one log entry with a message, a tag, an optional extra file path and a timestamp. The
 * public constructors fill in empty strings for the missing path or tag and stamp the current
 * time, while recreateLog rebuilds an entry with a given timestamp. equals and hashCode both use
 * all four fields, and toString renders a single log line.
 */
package org.aldevan.taro.model;

import java.util.Date;

import org.aldevan.taro.application.Taro;

public class TaroLogItem {
    private Date timeStamp;
    private String message;
    private String additionalFilePath;
    private String tag;

    /**
     * The path and tag become empty strings, not null.
     */
    public TaroLogItem(String strMessage) {
        this(strMessage, "", "");
    }

    /**
     * The tag comes first here, while the three-argument constructor takes the message first.
     */
    public TaroLogItem(String tag, String strMessage) {
        this(strMessage, "", tag);
    }

    public TaroLogItem(String strMessage, String additionalFilePath, String tag) {
        this(strMessage, additionalFilePath, tag, new Date());
    }

    /**
     * Private, so an explicit timestamp can only be set through recreateLog.
     */
    private TaroLogItem(String strMessage, String additionalFilePath, String tag, Date timeStamp) {
        this.message = strMessage;
        this.additionalFilePath = additionalFilePath;
        this.tag = tag;
        this.timeStamp = timeStamp;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String strMsg) {
        this.message = strMsg;
    }

    public void setAdditionalFilePath(String dumpRelativeFilePath) {
        this.additionalFilePath = dumpRelativeFilePath;
    }

    public String getAdditionalFilePath() {
        return this.additionalFilePath;
    }

    /**
     * Returned as milliseconds since the epoch.
     */
    public long getTimeStamp() {
        return timeStamp.getTime();
    }

    public String getTag() {
        return tag;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaroLogItem that = (TaroLogItem) o;

        // Two items are equal only when all four fields match, including the timestamp down to the
        // millisecond.
        boolean result = additionalFilePath.equals(that.additionalFilePath);
        result = result && message.equals(that.message);
        result = result && tag.equals(that.tag);
        result = result && timeStamp.equals(that.timeStamp);

        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with a multiplier of 31, so equal items get
        // equal hashes even though the field order differs.
        int result = timeStamp.hashCode();
        result = 31 * result + message.hashCode();
        result = 31 * result + additionalFilePath.hashCode();
        result = 31 * result + tag.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Produces "<date>/<tag>: <message>". For example, tag "Sync" and message "done" with an
        // empty path give "<date>/Sync: done".
        builder.append(Taro.TARO_INTERNAL_DATE_FORMATTER.format(this.timeStamp));
        builder.append("/").append(this.tag).append(": ");

        builder.append(this.message);

        // The path suffix is added only when the path is non-null and non-empty.
        if (this.additionalFilePath != null && this.additionalFilePath.length() > 0) {
            builder.append(" | ");
            builder.append("additional file path: ");
            builder.append(this.additionalFilePath);
        }

        return builder.toString();
    }

    /**
     * Rebuilds an entry with its stored timestamp instead of the current time.
     */
    public static TaroLogItem recreateLog(String strMessage, String additionalFilePath, String tag, Date timeStamp) {
        return new TaroLogItem(strMessage, additionalFilePath, tag, timeStamp);
    }
}
