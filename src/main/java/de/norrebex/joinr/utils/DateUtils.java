/*
 * Converts between the app's ISO-8601-style timestamp strings and Date objects, and renders dates
 * and times for display. The String overloads parse through getDateFromUTCTimeString and then fall
 * through the Date overloads, which add the default pattern and placeholder. A parse failure
 * yields a null Date, which the last formatter turns into the placeholder. Parsing and display
 * both use the device's default time zone, so an instant stored with +0000 is shown in local time.
 */
package de.norrebex.joinr.utils;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The unquoted Z matches an RFC 822 offset such as +0000, not a literal Z, which is why
     * parsing rewrites a trailing Z first.
     */
    public static final String UTC_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static final String DEFAULT_TIME_PLACEHOLDER = "--:--";
    public static final String DEFAULT_TIME_FORMAT = "HH:mm";
    public static final String DEFAULT_DATE_PLACEHOLDER = "..";
    public static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";
    /**
     * hh with a gives a 12-hour clock plus an AM/PM marker, and the year is left out.
     */
    public static final String JOINR_DATE_TIME_FORMAT = "dd.MM. - hh:mm a";

    public static Date getDateFromUTCTimeString(String dateTime) {
        SimpleDateFormat format = new SimpleDateFormat(UTC_TIME_FORMAT, Locale.getDefault());
        try {
            // A suffix such as 30.123Z becomes 30.123+0000 and then parses. A null argument throws
            // here, and the catch turns that into a null result.
            if (dateTime.contains("Z"))
                dateTime = dateTime.replace("Z", "+0000");
            return format.parse(dateTime);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getUTCTimeString(Date date) {
        // Formats in the default time zone, so the offset written is the device's own and not
        // necessarily +0000. Locale.US keeps the digits ASCII. A null date throws inside format
        // and yields null.
        SimpleDateFormat format = new SimpleDateFormat(UTC_TIME_FORMAT, Locale.US);
        try {
            return format.format(date);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getTimeFormatted(String dateTime) {
        return getTimeFormatted(getDateFromUTCTimeString(dateTime));
    }

    public static String getTimeFormatted(String dateTime, @NonNull String timeFormat) {
        return getTimeFormatted(getDateFromUTCTimeString(dateTime), timeFormat);
    }

    public static String getTimeFormatted(Date jdt) {
        return getTimeFormatted(jdt, DEFAULT_TIME_FORMAT);
    }

    public static String getTimeFormatted(Date jdt, @NonNull String format) {
        return getTimeFormatted(jdt, format, DEFAULT_TIME_PLACEHOLDER);
    }

    /**
     * A null date or an invalid pattern makes the constructor or format throw, and the caller gets
     * the placeholder. For example, an unparseable string passed to getTimeFormatted(String)
     * reaches here as null and returns "--:--".
     */
    public static String getTimeFormatted(Date jdt, @NonNull String format, @NonNull String defaultTimeString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            return sdf.format(jdt);
        } catch (Exception e) {
            return defaultTimeString;
        }
    }

    public static String getDateFormatted(String dateTime) {
        return getDateFormatted(getDateFromUTCTimeString(dateTime));
    }

    public static String getDateFormatted(String dateTime, @NonNull String format) {
        return getDateFormatted(getDateFromUTCTimeString(dateTime), format);
    }

    public static String getDateFormatted(Date jdt) {
        return getDateFormatted(jdt, DEFAULT_DATE_FORMAT);
    }

    public static String getDateFormatted(Date jdt, @NonNull String format) {
        return getDateFormatted(jdt, format, DEFAULT_DATE_PLACEHOLDER);
    }

    /**
     * Same fallback as for times: a null date or a bad pattern returns the placeholder, ".." by
     * default.
     */
    public static String getDateFormatted(Date jdt, @NonNull String format, @NonNull String defaultDateString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            return sdf.format(jdt);
        } catch (Exception e) {
            return defaultDateString;
        }
    }

}
