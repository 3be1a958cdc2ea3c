package seven.uzbekquran.music.sh;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for the screens.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatTime(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }

    /** Fills a "x of y" format with both sizes, e.g. "Downloading 1.2 MB of 3.4 MB". */
    public static String formatProgressLabel(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress), Formatter.formatShortFileSize(context, total));
    }

    public static String formatByteLabel(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }
}
