/*
 * Turns a millisecond count into a clock-style duration string, dropping the part below a whole
 * second.
 */
package com.brameto.laguasbakbandmp3offline;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {}

    // 0:00, m:ss, or h:mm:ss once an hour is reached
    public static String format(int millis) {
        // Integer division drops each remainder: 3,725,999 ms gives 3725 s, which is 1 hour, 62 %
        // 60 = 2 minutes and 5 seconds, so "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
