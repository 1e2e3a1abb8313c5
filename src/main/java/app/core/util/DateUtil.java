/*
 * Turns dates into text for display. Each formatter builds a java.text DateFormat in the locale of
 * the context's resources, and apply then sets a time zone on it and formats, so callers choose
 * only the style. formatDuration and isSameDay stand apart: they work on raw milliseconds and the
 * default Calendar.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    /**
     * Formats the date in the context's locale; a null time zone means the device's.
     */
    public static String format(Context context, Date date, TimeZone timeZone) {
        return formatDateTime(context, date, timeZone);
    }

    public static String formatDateTime(Context context, Date date, TimeZone timeZone) {
        return apply(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale(context)), date, timeZone);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        return apply(DateFormat.getDateInstance(DateFormat.MEDIUM, locale(context)), date, timeZone);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        return apply(DateFormat.getTimeInstance(DateFormat.SHORT, locale(context)), date, timeZone);
    }

    /**
     * A duration in milliseconds as m:ss, or h:mm:ss from one hour on.
     */
    public static String formatDuration(long millis) {
        // Integer division drops leftover milliseconds, so 59,999 ms shows as 0:59. For example,
        // 3,725,000 ms is 3725 s, which is 1 hour, giving 1:02:05, while 125,000 ms gives 2:05.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * True when both dates fall on the same calendar day in the device's time zone.
     */
    public static boolean isSameDay(Date a, Date b) {
        // Calendar.getInstance uses the default time zone, so the answer follows the device's
        // zone. Comparing the year as well as the day of year keeps, say, March 1 of two different
        // years apart.
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    private static String apply(DateFormat format, Date date, TimeZone timeZone) {
        // A null zone falls back to whatever the default zone is at the time of the call.
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(date);
    }
}
