package com.jalvelio.common.format;

/**
 * Numbers as fixed-width hexadecimal text.
 */
public final class HexFormat {

    private HexFormat() {
    }

    /** The 16 lower-case hex digits of value, e.g. 255 as "00000000000000ff". */
    public static String toHexString(long value) {
        return String.format("%016x", value);
    }
}
