package com.mivorio.dev331365.app396518;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of feeds and of the feed store. now() gives the store's form, in UTC, which sorts as
 * text; parse() reads that form and the feeds' RFC 822 and ISO 8601 dates.
 */
public final class DateParser {

    private static final String STORE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String[] FORMATS = {
            STORE_FORMAT,
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /** The current time in the store's form. */
    public static String now() {
        return format(new Date());
    }

    /** A date in the store's form. */
    static String format(Date date) {
        return format(STORE_FORMAT).format(date);
    }

    /** The date the text names, or null when it is in none of the known forms. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String pattern : FORMATS) {
            try {
                return format(pattern).parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** How long before now the date was, e.g. "5 minutes ago". */
    public static String formatElapsed(Date date, Date now) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
