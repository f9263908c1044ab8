package com.jalvelio.disk.security;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One ACE of an ACL as raw little-endian bytes, header (type, flags, size) included.
 */
public class Win32AccessControlEntry {
    private final byte[] data;

    /**
     * Copies the ACE at the buffer's position and leaves the buffer just past it.
     */
    Win32AccessControlEntry(ByteBuffer input) {
        int offset = input.position();
        int aceSize = input.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(offset + 2).getShort() & 0xFFFF;
        if (aceSize < 4) {
            throw new IllegalArgumentException("invalid ace");
        }
        data = new byte[aceSize];
        input.get(data);
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getData() {
        return data;
    }
}
