package com.jalvelio.util.convert;

/**
 * Base64 text of binary data (standard alphabet, padded).
 */
public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
