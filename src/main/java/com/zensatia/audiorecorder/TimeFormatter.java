package com.zensatia.audiorecorder;

/**
 * Formats milliseconds as m:ss or h:mm:ss, e.g. 3,723,400 ms gives "1:02:04". Results pass through
 * static fields, so calls must not overlap.
 */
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
        long hs;
        long j = duration;
        boolean negative = false;
        boolean showMinus = false;
        // Negatives truncate toward zero, e.g. -1,500 ms gives "-0:01"; the minus goes on the
        // leading part shown.
        if (j < 0) {
            negative = true;
            showMinus = true;
            j = -j;
        }
        long m = j / 1000;
        // Hundredths left over; a remainder under 10 ms gives 0 and is not rounded up.
        long ds = (j - (1000 * m)) / 10;
        long m2 = m / 60;
        long secs2 = m - (60 * m2);
        long h = m2 / 60;
        long m3 = m2 - (60 * h);
        // Hour counts above 999 show as zero hours.
        if (h > 999) {
            h = 0;
        }
        // no minus sign when every displayed part is zero
        if (h == 0 && m3 == 0 && secs2 == 0) {
            showMinus = false;
        }
        // positive durations round partial seconds up
        if (!negative && ds != 0) {
            long secs3 = 1 + secs2;
            if (secs3 == 60) {
                secs3 = 0;
                m3++;
                if (m3 == 60) {
                    m3 = 0;
                    h++;
                }
            }
            secs = secs3;
            hs = m3;
        } else {
            hs = m3;
            secs = secs2;
        }
        if (h >= 10) {
            hours = String.format(showMinus ? "-%02d" : "%02d", new Object[]{Long.valueOf(h)});
        } else if (h > 0) {
            hours = String.format(showMinus ? "-%01d" : "%01d", new Object[]{Long.valueOf(h)});
        } else {
            hours = null;
        }
        if (hs >= 10 || h > 0) {
            minutes = String.format(showMinus && h == 0 ? "-%02d" : "%02d", new Object[]{Long.valueOf(hs)});
        } else {
            minutes = String.format((!showMinus || h != 0) ? "%01d" : "-%01d", new Object[]{Long.valueOf(hs)});
        }
        seconds = String.format("%02d", new Object[]{Long.valueOf(secs)});
    }
}
