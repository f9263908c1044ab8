/*
 * Holds the raw bytes of a Windows access control list and parses its entries the first time they
 * are asked for, then caches them. The ByteBuffer constructor checks the whole 8-byte header and
 * copies exactly aclSize bytes from where the list starts. The byte-array constructor checks only
 * the first two bytes and keeps the caller's array.
 */
package com.jalvelio.disk.security;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class Win32AccessControlList {
    private final byte[] data;

    /**
     * Null until getAccessControlEntries first runs.
     */
    private List<Win32AccessControlEntry> entries; //lazy

    /**
     * The buffer's byte order comes from the caller. After this returns, the position sits just
     * past the list.
     */
    Win32AccessControlList(ByteBuffer input) {
        int offset = input.position();

        byte revision = input.get();
        checkRevision(revision);

        byte reserved0 = input.get();
        checkReserved0(reserved0);

        // aclSize is a signed short, so a size above 32767 reads as negative and is rejected.
        short aclSize = input.getShort();
        Preconditions.checkState(aclSize >= 0, "invalid acl");

        short aceCount = input.getShort();
        checkAceCount(aceCount);

        short reserved1 = input.getShort();
        Preconditions.checkState(reserved1 == 0, "invalid acl");

        // The position moves back to the list's start so the copy includes the header that was
        // just checked.
        input.position(offset);
        data = new byte[aclSize];
        input.get(data);
    }

    private void checkRevision(byte revision) {
        Preconditions.checkState(revision == 2 || revision == 4, "invalid acl");
    }

    private void checkReserved0(byte reserved0) {
        Preconditions.checkState(reserved0 == 0, "invalid acl");
    }

    private void checkAceCount(short aceCount) {
        Preconditions.checkState(aceCount >= 0, "invalid acl");
    }

    /**
     * Only the revision and first reserved byte are checked. Size and count are not checked until
     * entries are parsed.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public Win32AccessControlList(byte[] data) {
        byte revision = data[0];
        checkRevision(revision);

        byte reserved0 = data[1];
        checkReserved0(reserved0);

        this.data = data;
    }

    public List<Win32AccessControlEntry> getAccessControlEntries() {
        if (entries == null) {
            entries = parseEntries();
        }
        return entries;
    }

    /**
     * Each Win32AccessControlEntry is built from the shared buffer, and each one must leave it
     * positioned at the next entry. With a count of 2, two entries are read from offset 8 onward.
     */
    private List<Win32AccessControlEntry> parseEntries() {
        ByteBuffer input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        // ace count sits at offset 4; entries follow the 8-byte header
        input.position(4);
        short aceCount = input.getShort();
        checkAceCount(aceCount);

        input.position(8);
        List<Win32AccessControlEntry> entries = Lists.newArrayListWithCapacity(aceCount);
        for (int i = 0; i < aceCount; i++) {
            entries.add(new Win32AccessControlEntry(input));
        }

        return entries;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getData() {
        return data;
    }
}
