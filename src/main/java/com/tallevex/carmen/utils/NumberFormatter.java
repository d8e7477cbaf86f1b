package com.tallevex.carmen.utils;

import java.util.Locale;

/**
 * Short forms of counts for small labels: 999 stays "999", 1250 becomes "1.2K", 3400000 "3.4M".
 */
public class NumberFormatter {

    private static final String[] SUFFIXES = {"", "K", "M", "B"};

    /**
     * Takes the count as decimal text; text that is not a whole number is returned as it is.
     */
    public static String getAbbrevatedNumber(String number) {
        long value;
        try {
            value = Long.parseLong(number.trim());
        } catch (NumberFormatException e) {
            return number;
        }
        if (Math.abs(value) < 1000) {
            return Long.toString(value);
        }
        double shortValue = value;
        int suffix = 0;
        while (Math.abs(shortValue) >= 1000 && suffix < SUFFIXES.length - 1) {
            shortValue /= 1000;
            suffix++;
        }
        // Truncates rather than rounds, so 1999 shows "1.9K" and never "2.0K" before 2000.
        double truncated = Math.floor(Math.abs(shortValue) * 10) / 10 * Math.signum(shortValue);
        if (truncated == Math.rint(truncated)) {
            return String.format(Locale.US, "%d%s", (long) truncated, SUFFIXES[suffix]);
        }
        return String.format(Locale.US, "%.1f%s", truncated, SUFFIXES[suffix]);
    }
}
