/*
 * Classifies a 32-bit Windows reparse tag, as ReparseData builds it from the first four bytes of a
 * reparse buffer. Each query compares the stored value against a fixed tag constant. isLink
 * combines the Microsoft-bit test with the symbolic-link and mount-point tests, and toString
 * reports the hex value with three of these checks. The value never changes after construction, so
 * queries can run in any order.
 */
package com.jalvelio.disk.win32;

/**
 * Wraps a 32-bit reparse tag. The Microsoft check is a bit-mask test; every other check is an equality test.
 */
class ReparseTag {
    private static final int IO_REPARSE_TAG_RESERVED_ZERO = 0x00000000;
    private static final int IO_REPARSE_TAG_RESERVED_ONE = 0x00000001;
    /**
     * Both this and the symbolic-link value carry bit 31, so isLink's isMicrosoft test holds
     * whenever either equality holds.
     */
    private static final int IO_REPARSE_TAG_MOUNT_POINT = 0xa0000003;
    private static final int IO_REPARSE_TAG_HSM = 0xc0000004;
    private static final int IO_REPARSE_TAG_MICROSOFT = 0x80000000;
    private static final int IO_REPARSE_TAG_DRIVER_EXTENDER = 0x80000005;
    private static final int IO_REPARSE_TAG_HSM2 = 0x80000006;
    private static final int IO_REPARSE_TAG_SIS = 0x80000007;
    private static final int IO_REPARSE_TAG_WIM = 0x80000008;
    private static final int IO_REPARSE_TAG_CSV = 0x80000009;
    private static final int IO_REPARSE_TAG_DFS = 0x8000000A;
    private static final int IO_REPARSE_TAG_FILTER_MANAGER = 0x8000000B;
    private static final int IO_REPARSE_TAG_SYMLINK = 0xA000000C;
    private static final int IO_REPARSE_TAG_DFSR = 0x80000012;
    private static final int IO_REPARSE_TAG_DEDUP = 0x80000013;
    private static final int IO_REPARSE_TAG_NFS = 0x80000014;
    private static final int IO_REPARSE_TAG_FILE_PLACEHOLDER = 0x80000015;
    private static final int IO_REPARSE_TAG_WOF = 0x80000017;

    /**
     * Stored as a signed int: tags with bit 31 set are negative, which the mask and equality tests
     * handle unchanged.
     */
    private final int value;

    ReparseTag(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }

    /**
     * True when value equals tag.
     */
    private boolean isSet(int tag) {
        return value == tag;
    }

    /**
     * Only symbolic links and mount points that also carry the Microsoft bit count as links.
     */
    boolean isLink() {
        return isMicrosoft() && (isSymbolicLink() || isMountPoint());
    }

    /**
     * Bit 31 set.
     */
    boolean isMicrosoft() {
        // For example, 0xA000000C & 0x80000000 gives 0x80000000, so a symbolic-link tag passes,
        // while 0x00000001 gives 0 and fails.
        return (value & IO_REPARSE_TAG_MICROSOFT) == IO_REPARSE_TAG_MICROSOFT;
    }

    boolean isMountPoint() {
        // Exact match only, so a tag that differs from the mount-point value in any bit is not a
        // mount point.
        return isSet(IO_REPARSE_TAG_MOUNT_POINT);
    }

    boolean isSymbolicLink() {
        return isSet(IO_REPARSE_TAG_SYMLINK);
    }

    boolean isNetworkFileSystem() {
        return isSet(IO_REPARSE_TAG_NFS);
    }

    boolean isDistributedFileSystem() {
        return isSet(IO_REPARSE_TAG_DFS);
    }

    boolean isDistributedFileSystemReplication() {
        return isSet(IO_REPARSE_TAG_DFSR);
    }

    boolean isDeduplicated() {
        return isSet(IO_REPARSE_TAG_DEDUP);
    }

    boolean isSingleInstanceStorage() {
        return isSet(IO_REPARSE_TAG_SIS);
    }

    boolean isHierarchicalStorageManager() {
        return isSet(IO_REPARSE_TAG_HSM);
    }

    boolean isHierarchicalStorageManager2() {
        return isSet(IO_REPARSE_TAG_HSM2);
    }

    @Override
    public String toString() {
        // Integer.toHexString prints the unsigned form, e.g. a0000003 for a mount point, not a
        // negative number.
        return "ReparseTag{\n"
                + "   value=" + Integer.toHexString(value) + "\n"
                + "   isMicrosoft=" + isMicrosoft() + "\n"
                + "   isMountPoint=" + isMountPoint() + "\n"
                + "   isSymbolicLink=" + isSymbolicLink()
                + '}';
    }
}
