package com.belvomex.utils;

import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is a utility class. " +
                "Do not instantiate.");
    }

    /**
     * String.format with a fixed locale, so numbers in log lines read the same on every device.
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
