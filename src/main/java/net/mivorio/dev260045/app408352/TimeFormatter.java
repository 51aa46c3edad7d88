/*
 * Static formatting of millisecond positions; format truncates to whole seconds and has no hour
 * field.
 */
package net.mivorio.dev260045.app408352;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds as minutes and seconds, e.g. "1:05".
 * A negative position (-1 = unknown) shows as "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int ms) {
        // E.g. 65999 gives 65 s, so "1:05"; 3600000 gives "60:00".
        int seconds = ms < 0 ? 0 : ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatTime(int ms) { return format(ms); }
}
