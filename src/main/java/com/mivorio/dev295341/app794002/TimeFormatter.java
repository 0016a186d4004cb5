package com.mivorio.dev295341.app794002;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of the podcast screens: playback times and download progress.
 */
public final class TimeFormatter {

    /** m:ss, or h:mm:ss from one hour; 0:00 for 0 or less. */
    public static String formatTime(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        if (seconds <= 0) {
            return "0:00";
        }
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** format takes the bytes done and the total, e.g. downloading_x_of_y_bytesize. */
    public static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** format takes the bytes done, e.g. downloading_x_bytesize. */
    public static String formatSize(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /** Progress bars count in KiB, so that their int values hold large files. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
