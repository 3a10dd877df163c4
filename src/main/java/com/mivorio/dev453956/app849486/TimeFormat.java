/*
 * Static formatting of times and sizes. Both time methods share formatSeconds, and sizes go
 * through Android's Formatter in the context's locale.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times and download sizes.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example 0 gives
     * "0:00", 75000 gives "1:15" and 3723000 gives "1:02:03". Negative values, such as the -1 of
     * "no position", give "0:00".
     */
    public static String formatShortTime(int milliseconds) {
        if (milliseconds < 0) {
            milliseconds = 0;
        }
        // Integer division truncates: 59999 ms shows "0:59", not "1:00".
        return formatSeconds(milliseconds / 1000);
    }

    /**
     * A length in whole seconds, in the same form as formatShortTime.
     */
    public static String formatDuration(int seconds) {
        return formatSeconds(Math.max(seconds, 0));
    }

    private static String formatSeconds(int totalSeconds) {
        // For 3599 s: hours 0, minutes 59, seconds 59, giving "59:59"; one second more switches to
        // the hour form "1:00:00".
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Fills format (e.g. "Downloading %1$s of %2$s") with the two sizes in short readable form,
     * such as "1.2 MB".
     */
    public static String formatByteSize(Context context, long downloaded, long total, String format) {
        // The template itself is filled using the default locale.
        return String.format(format, Formatter.formatShortFileSize(context, downloaded),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills format (e.g. "Downloading %1$s") with the size in short readable form.
     */
    public static String formatByteSize(Context context, long downloaded, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, downloaded));
    }

    /**
     * A byte count scaled to whole kilobytes (1024 bytes), so it fits a ProgressBar's int range.
     * Progress and maximum must both go through this to stay in like units.
     */
    public static int toKilobytes(long bytes) {
        // 5,000,000 bytes give 4882. Division toward zero makes -1 give 0, and Math.max clamps
        // larger negatives to 0.
        long kilobytes = bytes / 1024;
        // Above 2^31-1 kilobytes (about 2 TiB) the count is capped, so the cast below never wraps
        // it negative.
        if (kilobytes > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.max(kilobytes, 0);
    }
}
