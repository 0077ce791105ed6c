package in.quasafen.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Times as the lists and cards show them, in the device's time zone. Message, notification and
 * location times are in milliseconds; the soulmate's "together since" time is the server's, in
 * seconds.
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /** The start (local midnight) of the day holding the time. */
    public static long returnDateOnlyTimeStamp(Context context, long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Whole days from the day of the first time to the day of the second. */
    private static int daysBetween(Context context, long fromMillis, long toMillis) {
        long from = returnDateOnlyTimeStamp(context, fromMillis);
        long to = returnDateOnlyTimeStamp(context, toMillis);
        // midnights of a summer-time change lie 23 or 25 hours apart
        return (int) Math.round((to - from) / (double) DateUtils.DAY_IN_MILLIS);
    }

    /** The time of day, e.g. "3:05 PM" (or "15:05" with the 24-hour setting). */
    public static String formatHumanFriendlyTime(Context context, long timeMillis) {
        return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * A day separator: "Today", "Yesterday", the weekday for the five days before, else the date
     * (with the year when it is not this year's).
     */
    public static String formatHumanFriendlyDateWeekHavingOffset(Context context, long timeMillis) {
        int daysAgo = daysBetween(context, timeMillis, System.currentTimeMillis());
        if (daysAgo == 0) {
            return "Today";
        } else if (daysAgo == 1) {
            return "Yesterday";
        } else if (daysAgo > 1 && daysAgo < 7) {
            return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_WEEKDAY);
        }
        return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE);
    }

    /** A message's time: the time of day if it is today's, else the date and the time. */
    public static String formatHumanFriendlyDateTime(Context context, long timeMillis) {
        if (daysBetween(context, timeMillis, System.currentTimeMillis()) == 0) {
            return formatHumanFriendlyTime(context, timeMillis);
        }
        return DateUtils.formatDateTime(context, timeMillis, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME);
    }

    /** How long ago, e.g. "5 minutes ago"; under a minute is "0 minutes ago". */
    public static CharSequence getTimeAgo(long timeMillis, Context context) {
        return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS);
    }

    /** Days together counting the first day as day 1; the time is the server's, in seconds. */
    private static int daysTogether(Context context, long serverTimeSeconds) {
        return daysBetween(context, serverTimeSeconds * 1000L, System.currentTimeMillis()) + 1;
    }

    /** The drawer's two lines, e.g. "12 days\ntogether". */
    public static CharSequence getDaysTogetherTime(Context context, long serverTimeSeconds) {
        int days = daysTogether(context, serverTimeSeconds);
        return days + (days == 1 ? " day" : " days") + "\ntogether";
    }

    /** The same on one line, e.g. "12 days together". */
    public static String getDaysTogetherTimeWithoutEnter(Context context, long serverTimeSeconds) {
        int days = daysTogether(context, serverTimeSeconds);
        return days + (days == 1 ? " day" : " days") + " together";
    }
}
