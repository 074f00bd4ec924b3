package com.mivorio.dev331365.app396518;

import android.content.Context;
import android.text.format.Formatter;

/** Times as "m:ss" (or "h:mm:ss") and download sizes as text. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** A position in milliseconds, e.g. 65000 gives "1:05". */
    public static String format(int milliseconds) {
        return formatDuration(Math.max(milliseconds, 0) / 1000);
    }

    /** A duration in seconds, e.g. 3725 gives "1:02:05". */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, secs)
                : String.format("%d:%02d", minutes, secs);
    }

    /** "h:mm:ss", "m:ss" or plain seconds, as feeds give durations; 0 when unreadable. */
    public static int parseDuration(String text) {
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /** The template with two size placeholders filled with the bytes done and the total. */
    public static String formatDownloadProgress(Context context, long done, long total, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, done),
                Formatter.formatShortFileSize(context, total));
    }

    /** The template with one size placeholder filled with the bytes done. */
    public static String formatDownloadedBytes(Context context, long done, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, done));
    }

    /** A byte count in kilobytes, to fit a ProgressBar's int range. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
