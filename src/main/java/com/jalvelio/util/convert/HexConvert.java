package com.jalvelio.util.convert;

/**
 * Hexadecimal text of binary data.
 */
public final class HexConvert {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexConvert() {
    }

    /**
     * Writes two lower-case hex digits per byte into {@code hex}, which must hold twice as many
     * characters as there are bytes.
     */
    public static void BinToHex(byte[] data, char[] hex) {
        for (int i = 0; i < data.length; i++) {
            hex[2 * i] = DIGITS[(data[i] >> 4) & 0xf];
            hex[2 * i + 1] = DIGITS[data[i] & 0xf];
        }
    }
}
