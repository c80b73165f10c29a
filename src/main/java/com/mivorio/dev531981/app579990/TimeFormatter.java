package com.mivorio.dev531981.app579990;

import java.util.Locale;

/** Shows a playing position as minutes and seconds, "m:ss". */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** 0 gives "0:00", 83000 ms gives "1:23". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        // Minutes are not capped at 59: 3600000 ms gives "60:00". Leftover milliseconds are
        // dropped, so 1999 ms gives "0:01".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
