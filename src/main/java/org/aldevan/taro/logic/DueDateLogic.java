package org.aldevan.taro.logic;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.aldevan.taro.R;
import org.aldevan.taro.application.Taro;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.joda.time.chrono.ISOChronology;

/**
 * This class is intended for main screen due date info.
 *
 */
public class DueDateLogic {
    private static final String TAG = DueDateLogic.class.getSimpleName();

    /**
     * Format used to parse due dates given as strings
     */
    protected static final DateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * A time when due date should happen.
     */
    protected long mDueTime;

    /**
     * Constructs DueDateLogic object with dueTime which is formatted in yyyy-MM-dd format
     * @param dueTime this parameter passed to DateFormat.parse to convert to long
     * @throws ParseException if dueTime cannot be parsed
     */
    public DueDateLogic(String dueTime) throws ParseException {
        // Parsed in the device's default time zone, so the due time is local midnight at the start
        // of the given day.
        this(((DateFormat) DATE_FORMAT.clone()).parse(dueTime).getTime());
    }

    /**
     * Constructs DueDateLogic object with dueTime same as the time passed to method
     * @param dueTime local time
     */
    public DueDateLogic(long dueTime) {
        mDueTime = dueTime;
    }

    /**
     * Returns time in millis, which extracted from current device
     */
    protected long getCurrentTime() {
        // Protected and non-final, so a subclass can supply a different clock.
        return System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Computed anew on every call, so the text shrinks as time passes and is empty once the
        // due day is over.
        return new TimeDifference(getCurrentTime(), mDueTime).toString();
    }

    /**
     * This class needed to extract days, hours, minutes and seconds
     * from two dates given as a parameter
     */
    private final class TimeDifference {

        private static final int ONE_SECOND = 1000;
        private static final long ONE_DAY = 24 * 60 * 60L * 1000L;
        private static final int HOURS_IN_DAY = 24;
        private static final int MINUTES_IN_DAY = 60 * HOURS_IN_DAY;
        private static final int SECONDS_IN_DAY = 60 * MINUTES_IN_DAY;

        private int mDays;
        private int mHours;
        private int mMinutes;
        private int mSeconds;

        private TimeDifference(long currentTime, long dueTime) {
            // The due date lasts until the last second of its day
            dueTime += ONE_DAY - ONE_SECOND;
            // At or after the last second of the due day all parts stay 0, which makes toString()
            // return an empty string.
            if (dueTime > currentTime) {
                Interval dateInterval = new Interval(currentTime, dueTime,
                        ISOChronology.getInstanceUTC());
                // The UTC chronology counts every day as exactly 24 hours. Minutes and seconds are
                // remainders within a day, not within an hour or minute: 26 h 30 m gives days 1,
                // hours 2, minutes 150. toString() shows them only when all larger units are 0,
                // and in that case both readings agree.
                mDays = Days.daysIn(dateInterval).getDays();
                mHours = Hours.hoursIn(dateInterval).getHours() % HOURS_IN_DAY;
                mMinutes = Minutes.minutesIn(dateInterval).getMinutes() % MINUTES_IN_DAY;
                mSeconds = Seconds.secondsIn(dateInterval).getSeconds() % SECONDS_IN_DAY;
            } else {
                Taro.getInstance().getTaroLogger().logAction(TAG, "Due date has passed!");
            }
        }

        @Override
        public String toString() {
            String timeLeft = "";

            StringBuilder stringBuilder = new StringBuilder();
            // Only the largest non-zero unit is shown, so 1 day 5 hours shows the day count alone.
            if (mDays > 0) {
                stringBuilder.append(mDays).append(' ')
                        .append(Taro.getInstance().getString(R.string.days));
            } else if (mHours > 0) {
                stringBuilder.append(mHours).append(' ')
                        .append(Taro.getInstance().getString(R.string.hours));
            } else if (mMinutes > 0) {
                stringBuilder.append(mMinutes).append(' ')
                        .append(Taro.getInstance().getString(R.string.minutes));
            } else if (mSeconds > 0) {
                stringBuilder.append(mSeconds).append(' ')
                        .append(Taro.getInstance().getString(R.string.seconds));
            }

            // A length above 1 means some unit was appended. With nothing appended the result is
            // the empty string, not the "left" template.
            if (stringBuilder.length() > 1) {
                timeLeft = String.format(Taro.getInstance().getString(R.string.left),
                        stringBuilder.toString());
            }

            return timeLeft;
        }
    }
}
