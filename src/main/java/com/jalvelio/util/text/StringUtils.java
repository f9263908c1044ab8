package com.jalvelio.util.text;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers of the agent framework.
 */
public final class StringUtils {
    /** Characters that {@link #encode} escapes besides '%', controls and non-ASCII. */
    private static final String RESERVED = "/\\:?*;,|<>\"'";
    private static final Pattern ENV_TEMPLATE = Pattern.compile("%([^%]+)%");

    private StringUtils() {
    }

    /** True when the text has a character other than white space. */
    public static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /**
     * Escapes the path and list separators, '%', control and non-ASCII characters of the text as
     * %XX of its UTF-8 bytes, so the result can stand in a path or list; {@link #decode} undoes it.
     */
    public static String encode(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || c == '%' || RESERVED.indexOf(c) >= 0) {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses {@link #encode}. A '%' not followed by two hex digits stays as it is.
     */
    public static String decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '%' && i + 2 < bytes.length
                    && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0) {
                out.write(Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Form-encodes the text as UTF-8, as in a URL query. */
    public static String urlEncode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** The part after the last '.', or "" when there is none. */
    public static String getFilenameExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The name without the part from the last '.'. */
    public static String stripFilenameExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** Drops one trailing comma. */
    public static String trimTrailingComma(String text) {
        return text.endsWith(",") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Splits comma separated values. A value may be quoted with '"' to hold commas, and '""'
     * inside quotes stands for one '"'. Values are trimmed outside quotes.
     */
    public static List<String> parseCsv(String csv) {
        List<String> values = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    sb.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    sb.append(c);
                }
            } else if (c == '"' && sb.toString().trim().isEmpty()) {
                sb.setLength(0);
                quoted = true;
            } else if (c == ',') {
                values.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        values.add(sb.toString().trim());
        return values;
    }

    /**
     * Splits the text at "\r\n", "\n" or "\r".
     *
     * @param keepEmpty whether empty lines are returned
     */
    public static List<String> splitLines(String text, boolean keepEmpty) {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\r\n|\n|\r", -1)) {
            if (keepEmpty || !line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Replaces each %NAME% with the environment variable of that name. Unknown names stay as they
     * are; names are matched ignoring case unless the system's names are case-sensitive.
     */
    public static String resolveEnvStrTemplate(String template, boolean caseSensitive) {
        Map<String, String> env = System.getenv();
        Matcher m = ENV_TEMPLATE.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String value = env.get(name);
            if (value == null && !caseSensitive) {
                value = env.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                        .map(Map.Entry::getValue).findFirst().orElse(null);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
