/*
 * Formats a millisecond duration as clock text and shows hours only when they are nonzero.
 */
package app.media;

import java.util.concurrent.TimeUnit;

public abstract class TimeFormatter {


    // Formats as [h:]mm:ss.
    public static String formatDuration(long milliseconds) {
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;

        // Minutes and seconds are remainders padded to two digits, while hours are not padded:
        // 65,000 ms gives 01:05 and 3,725,000 ms gives 1:02:05.
        long hours = timeUnit.toHours(milliseconds);
        long minutes = timeUnit.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = timeUnit.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(timeUnit.toMinutes(milliseconds));

        StringBuilder sb = new StringBuilder();

        if (hours > 0) {
            sb.append(hours);
            sb.append(":");
        }

        if (minutes < 10)
            sb.append('0');

        sb.append(minutes);
        sb.append(":");

        if (seconds < 10) {
            sb.append('0');
        }

        sb.append(seconds);
        return sb.toString();


    }

}
