package com.jalvelio.common;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Allocation of buffers whose size comes from outside, e.g. from the system or a file.
 */
public final class Memory {

    private Memory() {
    }

    /** A zeroed array of size bytes; a negative size is rejected. */
    public static byte[] newByteArray(int size) {
        checkArgument(size >= 0, "negative buffer size %s", size);
        return new byte[size];
    }
}
