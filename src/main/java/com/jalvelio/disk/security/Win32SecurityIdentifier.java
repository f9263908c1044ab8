/*
 * Holds the raw bytes of a Windows security identifier. Both constructors accept only revision 1
 * with 0 to 15 sub-authorities and throw IllegalArgumentException otherwise.
 */
package com.jalvelio.disk.security;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;

public class Win32SecurityIdentifier {
    private final byte[] data;

    Win32SecurityIdentifier(ByteBuffer input) {
        int offset = input.position();

        byte revision = input.get();
        byte numSubAuthorities = input.get();
        check(revision, numSubAuthorities);

        // 8-byte header plus 4 bytes per sub-authority
        int length = 8 + (numSubAuthorities * 4);
        byte[] sid = new byte[length];

        // The position moves back to the SID's start so the copy includes the two header bytes
        // already read. Afterwards the buffer sits just past the SID.
        input.position(offset);
        input.get(sid);

        data = sid;
    }

    /**
     * Keeps the given array as it is, without checking that its length matches the sub-authority
     * count.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public Win32SecurityIdentifier(byte[] data) {
        byte revision = data[0];
        byte numSubAuthorities = data[1];
        check(revision, numSubAuthorities);

        this.data = data;
    }

    private void check(byte revision, byte numSubAuthorities) {
        if (revision != 1 || numSubAuthorities < 0 || numSubAuthorities > 15) {
            throw new IllegalArgumentException("invalid sid");
        }
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getData() {
        return data;
    }
}
