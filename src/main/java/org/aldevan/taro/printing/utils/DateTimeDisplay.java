/*
 * Formats instants for receipts with the platform's locale-aware formatters. The DateTime
 * overloads only pass through to the millisecond form or to Date.
 */
package org.aldevan.taro.printing.utils;

import android.content.Context;
import android.text.format.DateFormat;

import org.joda.time.DateTime;

import java.util.Date;

/**
 * Dates and times as printed on a receipt, in the device's date format and 12/24-hour setting.
 */
public final class DateTimeDisplay {

    private DateTimeDisplay() {
    }

    public static String toReceiptDateTimeFormat(Context context, long millis) {
        // Both halves are formatted from the same Date, so they describe one instant, and one
        // space joins them.
        Date date = new Date(millis);
        return DateFormat.getDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date);
    }

    public static String toReceiptDateTimeFormat(Context context, DateTime dateTime) {
        return toReceiptDateTimeFormat(context, dateTime.getMillis());
    }

    public static String toReceiptDateFormat(Context context, DateTime dateTime) {
        // Date only, with no time part. The formatter uses the device's default zone, not the
        // DateTime's own zone.
        return DateFormat.getDateFormat(context).format(dateTime.toDate());
    }
}
