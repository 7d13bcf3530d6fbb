/*
 * Formats millisecond times as elapsed-time text for TextViews and sets matching content
 * descriptions for accessibility. Whole seconds come from DateUtils.formatElapsedTime. The
 * Description methods show tenths on screen while the description keeps whole seconds. The
 * caller's StringBuilder is reused as the buffer, so its content is replaced on each call and it
 * must not be shared across threads.
 */
package app.media.util;

import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

public class TimeFormatter {

    public static void setElapsedTime(StringBuilder timeBuilder, TextView textView, long timeMs) {
        String timeText = formatElapsedTime(timeBuilder, timeMs);
        textView.setText(timeText);
        textView.setContentDescription(padShortTime(timeText));
    }

    public static void setElapsedTimeFormatted(StringBuilder timeBuilder, TextView textView, long totalDuration, String format) {
        String timeText = formatElapsedTime(timeBuilder, totalDuration);
        textView.setText(timeText);
        // The format string receives the padded time as its single argument.
        textView.setContentDescription(String.format(format, padShortTime(timeText)));
    }

    public static void setElapsedDescription(StringBuilder timeBuilder, TextView textView, long timeMs) {
        String timeText = setTimeTextReturningShort(timeBuilder, textView, timeMs);
        textView.setContentDescription(padShortTime(timeText));
    }

    public static void setElapsedDescriptionFormatted(StringBuilder timeBuilder, TextView textView, long timeMs, String format) {
        String timeText = setTimeTextReturningShort(timeBuilder, textView, timeMs);
        textView.setContentDescription(String.format(format, padShortTime(timeText)));
    }

    public static String formatElapsedTime(StringBuilder recycle, long milliseconds) {
        // Integer division truncates, so 1999 ms counts as 1 second.
        long seconds = milliseconds / 1000;
        return DateUtils.formatElapsedTime(recycle, seconds);
    }

    public static String formatElapsedTimeTenths(StringBuilder recycle, long milliseconds) {
        long seconds = milliseconds / 1000;
        // The Formatter appends the tenths after the text this call leaves in recycle.
        DateUtils.formatElapsedTime(recycle, seconds);

        Formatter f = new Formatter(recycle, Locale.getDefault());
        // Tenths digit: 12345 ms gives 12345 / 100 = 123, and 123 % 10 = 3, so ".3" is appended.
        f.format(".%01d", milliseconds / 100 % 10);

        return recycle.toString();
    }

    public static String padShortTime(String time) {
        // Before 1 hour, the time looks like 04:02
        // After 1 hour, it looks like 1:06:02, so better not to pad
        if (time.contains(":") && time.length() == 5) {
            time = "00:" + time;
        }
        return time;
    }

    private static String setTimeTextReturningShort(StringBuilder timeBuilder, TextView textView, long timeMs) {
        // The short text must be taken before the tenths call, because both reuse timeBuilder. The
        // returned String is unaffected by later changes to the builder.
        String timeText = formatElapsedTime(timeBuilder, timeMs);
        textView.setText(formatElapsedTimeTenths(timeBuilder, timeMs));
        return timeText;
    }
}
