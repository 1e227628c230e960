package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Date, time and duration texts for lists. */
public final class DateUtils2 {
    private DateUtils2() {
    }

    /** The date in the locale's medium style, in the given zone (the default zone when null). */
    public static String formatDate(Context context, Date date, TimeZone zone) {
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        format.setTimeZone(zone != null ? zone : TimeZone.getDefault());
        return format.format(date);
    }

    /** The time of day in the locale's short style, in the given zone (the default zone when null). */
    public static String formatTime(Context context, Date date, TimeZone zone) {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        format.setTimeZone(zone != null ? zone : TimeZone.getDefault());
        return format.format(date);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from an hour up; empty for null. */
    public static String formatDuration(Integer seconds) {
        if (seconds == null) return "";
        long s = Math.max(0, seconds);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** True when both dates fall on the same calendar day in the default zone. */
    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) return false;
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
