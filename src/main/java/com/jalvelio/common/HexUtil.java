package com.jalvelio.common;

import com.google.common.io.BaseEncoding;

/**
 * Bytes as hexadecimal text.
 */
public final class HexUtil {

    private HexUtil() {
    }

    /** Two lower-case hex digits per byte. */
    public static String bytesToHex(byte[] bytes) {
        return BaseEncoding.base16().lowerCase().encode(bytes);
    }
}
