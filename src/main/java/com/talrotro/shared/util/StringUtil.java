package com.talrotro.shared.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers without dependencies, for the service and the updater alike.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Splits at every separator and keeps empty fields, e.g. "a,,b" gives [a, , b] and "" gives [""].
     */
    public static List<String> split(String s, char separator) {
        return split(s, separator, 0);
    }

    public static String[] splitToArray(String s, char separator) {
        return split(s, separator, 0).toArray(new String[0]);
    }

    /**
     * As {@link #splitToArray(String, char)}, but gives at most {@code limit} fields: the last one
     * holds the rest of the text, separators included. A limit below 1 means no limit.
     */
    public static String[] splitToArray(String s, char separator, int limit) {
        return split(s, separator, limit).toArray(new String[0]);
    }

    private static List<String> split(String s, char separator, int limit) {
        List<String> fields = new ArrayList<>();
        int start = 0;
        int index;
        while ((limit < 1 || fields.size() < limit - 1) && (index = s.indexOf(separator, start)) >= 0) {
            fields.add(s.substring(start, index));
            start = index + 1;
        }
        fields.add(s.substring(start));
        return fields;
    }

    /**
     * Parses a decimal long, ignoring surrounding white space.
     *
     * @throws NumberFormatException if the text is null or not a number
     */
    public static long toLong(String s) {
        if (s == null) {
            throw new NumberFormatException("null");
        }
        return Long.parseLong(s.trim());
    }
}
