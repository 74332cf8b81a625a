/*
 * Turns a millisecond duration into "m:ss", "mm:ss" or "h:mm:ss" text. updateParts computes the
 * parts into three static strings, which formatDuration then joins; a null hours field leaves out
 * the hour part. Because those parts are shared static state, calls from two threads at once can
 * mix each other's fields.
 */
package com.zensatia.audiorecorder;

public final class TimeFormatter {
    private static String hours;
    private static String minutes;
    private static String seconds;

    public static String formatDuration(long durationMillis) {
        updateParts(durationMillis);
        if (hours == null) {
            return String.format("%s:%s", minutes, seconds);
        }
        return String.format("%s:%s:%s", hours, minutes, seconds);
    }

    private static void updateParts(long duration) {
        long secs;
        long shownMinutes;
        long millis = duration;
        boolean negative = false;
        boolean showMinus = false;
        if (millis < 0) {
            negative = true;
            showMinus = true;
            millis = -millis;
        }
        long totalSeconds = millis / 1000;
        // Keeps the remainder below one second in hundredths: 61,500 ms gives totalSeconds 61 and
        // hundredths 50.
        long hundredths = (millis - (1000 * totalSeconds)) / 10;
        long totalMinutes = totalSeconds / 60;
        long secondsPart = totalSeconds - (60 * totalMinutes);
        long h = totalMinutes / 60;
        long minutesPart = totalMinutes - (60 * h);
        // Hour counts above 999 are set to 0, which drops the hour field from the output.
        if (h > 999) {
            h = 0;
        }
        // no minus sign when every displayed part is zero
        if (h == 0 && minutesPart == 0 && secondsPart == 0) {
            // Example: -500 ms has every shown part zero, so it prints "0:00" rather than "-0:00".
            showMinus = false;
        }
        // positive durations round partial seconds up
        if (!negative && hundredths != 0) {
            // Rounds up and carries: 61,500 ms prints "1:02", 59,500 ms carries to "1:00", and
            // 3,599,500 ms carries to "1:00:00". Negative values are truncated instead, so -1,500
            // ms prints "-0:01".
            long roundedSeconds = 1 + secondsPart;
            if (roundedSeconds == 60) {
                roundedSeconds = 0;
                minutesPart++;
                if (minutesPart == 60) {
                    minutesPart = 0;
                    h++;
                }
            }
            secs = roundedSeconds;
            shownMinutes = minutesPart;
        } else {
            shownMinutes = minutesPart;
            secs = secondsPart;
        }
        // The minus sign goes on the leading field: on the hours when any are shown, otherwise on
        // the minutes.
        if (h >= 10) {
            hours = String.format(showMinus ? "-%02d" : "%02d", h);
        } else if (h > 0) {
            hours = String.format(showMinus ? "-%01d" : "%01d", h);
        } else {
            hours = null;
        }
        // Minutes are padded to two digits whenever an hour field is shown, so 3,723,000 ms prints
        // "1:02:03".
        if (shownMinutes >= 10 || h > 0) {
            minutes = String.format(showMinus && h == 0 ? "-%02d" : "%02d", shownMinutes);
        } else {
            minutes = String.format((!showMinus || h != 0) ? "%01d" : "-%01d", shownMinutes);
        }
        seconds = String.format("%02d", secs);
    }
}
