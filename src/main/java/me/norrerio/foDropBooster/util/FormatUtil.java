/*
 * Formats multipliers and durations for display and parses typed durations into seconds. UNITS and
 * UNIT_SECONDS are parallel and run from the largest unit down, so one index gives both a suffix
 * and its size in seconds.
 */
package me.norrerio.foDropBooster.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FormatUtil {

    private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*([smhd])");
    private static final Pattern DURATION_TEXT = Pattern.compile("(\\d+\\s*[smhd]\\s*)+");
    private static final List<String> UNITS = List.of("d", "h", "m", "s");
    private static final long[] UNIT_SECONDS = {86400L, 3600L, 60L, 1L};

    private FormatUtil() {
    }

    public static String multiplier(double value, String pattern) {
        // Locale.ROOT symbols keep a dot as the decimal separator whatever the server's locale;
        // with the pattern #.## the value 2.5 prints as 2.5 and 2.0 as 2.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }

    /** Short text such as 1h 30m; zero parts are left out, and no time at all is 0s. */
    public static String duration(long seconds) {
        // Negative input counts as zero. For 5400: 5400 / 3600 gives 1h with 1800 left, then 1800
        // / 60 gives 30m, so the result is 1h 30m.
        long rest = Math.max(0L, seconds);
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < UNIT_SECONDS.length; i++) {
            if (rest >= UNIT_SECONDS[i]) {
                parts.add(rest / UNIT_SECONDS[i] + UNITS.get(i));
                rest %= UNIT_SECONDS[i];
            }
        }
        return parts.isEmpty() ? "0s" : String.join(" ", parts);
    }

    /** Plain seconds, or units such as 30s, 15m, 1h, 1d and combinations like 1h30m; null when bad or not positive. */
    public static Long parseDurationSeconds(String input) {
        if (input == null) {
            return null;
        }
        String text = input.trim().toLowerCase(Locale.ROOT);
        try {
            long seconds = 0L;
            if (text.matches("\\d+")) {
                seconds = Long.parseLong(text);
            } else if (DURATION_TEXT.matcher(text).matches()) {
                Matcher matcher = DURATION.matcher(text);
                while (matcher.find()) {
                    long unit = UNIT_SECONDS[UNITS.indexOf(matcher.group(2))];
                    seconds = Math.addExact(seconds, Math.multiplyExact(Long.parseLong(matcher.group(1)), unit));
                }
            }
            // A total of zero ends as null here, and an overflowing sum or a number too long for a
            // long ends as null in the catch below.
            return seconds > 0L ? seconds : null;
        } catch (ArithmeticException | NumberFormatException exception) {
            return null;
        }
    }
}
