/*
 * Parses byte ranges of /proc text into numbers and strings. The ranges are half-open: from is
 * included and to is not. parseDecimalInt takes its bounds as plain ints, while the long and
 * string parsers take a Field holding them. getUnmangledString turns backslash-octal escapes back
 * into single bytes using the private parseOctalEsc helper.
 */
package com.talrotro.shared.linux.system;

import java.nio.charset.Charset;

/**
 * Utility methods for reading &amp; parsing /proc data.
 */
public class ProcUtil {
    private static final byte BSLASH = (byte) '\\';


    private ProcUtil() {}

    /**
     * Reads unsigned ASCII digits, so "123" gives 123; an empty range gives 0, and any non-digit
     * byte throws IllegalArgumentException.
     */
    public static int parseDecimalInt(final byte[] buf, final int from, final int to) {
        int n = 0;
        for (int i = from; i < to; i++) {
            if (buf[i] < 0x30 || buf[i] > 0x39) {
                throw new IllegalArgumentException("Invalid decimal value");
            }
            n *= 10;
            n += buf[i] - 0x30;
        }
        return n;
    }

    /**
     * An optional leading '-' flips the sign, so "-42" gives -42; a lone "-" gives 0 because no
     * digits follow.
     */
    public static long parseDecimalLong(final byte[] buf, final Field field) {
        long sign = 1;
        long n = 0;

        int from = field.from;
        if (buf[from] == (byte) '-') {
            sign = -1;
            from++;
        }

        for (int i = from; i < field.to; i++) {
            if (buf[i] < 0x30 || buf[i] > 0x39) {
                throw new IllegalArgumentException("Invalid decimal value");
            }
            n *= 10;
            n += buf[i] - 0x30;
        }
        return n * sign;
    }

    /**
     * Reads exactly three octal digits starting at from, and the caller must make sure those bytes
     * exist. Three digits can reach 0777 (511), so any value over 255 is rejected; "377" gives
     * 255.
     */
    private static byte parseOctalEsc(final byte[] buf, final int from) {
        int n = 0;
        for (int i = from; i < from + 3; i++) {
            if (buf[i] < 0x30 || buf[i] > 0x37) {
                throw new IllegalArgumentException("Invalid octal value");
            }
            n <<= 3;
            n += buf[i] - 0x30;
        }
        if (n > 255) {
            throw new IllegalArgumentException("Invalid octal value");
        }
        return (byte) n;
    }

    /**
     * Decodes escapes such as "a\040b" into "a b", where octal 040 is 32, the space byte. The
     * output can only shrink, so a buffer as long as the field is always large enough.
     */
    public static String getUnmangledString(final byte[] buf, final Field field) {
        final byte[] ret = new byte[field.to - field.from];
        int i = field.from;
        int j = 0;
        while (i < field.to) {
            // An escape needs the backslash plus three digits, four bytes in all; with fewer left,
            // the backslash is copied as is.
            if (buf[i] != BSLASH || field.to - i < 4) {
                ret[j++] = buf[i++];
                continue;
            }
            try {
                ret[j] = parseOctalEsc(buf, i + 1);
                j++;
                i += 4;
            } catch (IllegalArgumentException ex) {
                ret[j++] = buf[i++];
            }
        }
        // Only the first j bytes were filled, and they are decoded with the platform default
        // charset.
        return new String(ret, 0, j, Charset.defaultCharset());
    }


    public static class Field {
        public final int from, to;

        public Field(int from, int to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public String toString() {
            return "Field{from=" + from + ", to=" + to + '}';
        }
    }
}
