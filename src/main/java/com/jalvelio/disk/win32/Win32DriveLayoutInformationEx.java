package com.jalvelio.disk.win32;

import com.sun.jna.Structure;

/**
 * DRIVE_LAYOUT_INFORMATION_EX with room for the given number of PARTITION_INFORMATION_EX entries
 * (144 bytes each), kept as raw bytes.
 */
@Structure.FieldOrder({"PartitionStyle", "PartitionCount", "Layout", "PartitionEntry"})
public class Win32DriveLayoutInformationEx extends Structure {
    private static final int PARTITION_STYLE_MBR = 0;
    private static final int ENTRY_SIZE = 144;
    private static final int MBR_PARTITION_TYPE_OFFSET = 32;

    public int PartitionStyle;
    public int PartitionCount;
    public byte[] Layout = new byte[40];
    public byte[] PartitionEntry;

    public Win32DriveLayoutInformationEx(int numberOfPartitions) {
        PartitionEntry = new byte[ENTRY_SIZE * numberOfPartitions];
        allocateMemory();
    }

    /**
     * True when an MBR disk has an extended partition (type 0x05 or 0x0F).
     */
    public boolean hasExtendedPartitions() {
        if (PartitionStyle != PARTITION_STYLE_MBR) {
            return false;
        }
        int count = Math.min(PartitionCount, PartitionEntry.length / ENTRY_SIZE);
        for (int i = 0; i < count; i++) {
            int type = PartitionEntry[i * ENTRY_SIZE + MBR_PARTITION_TYPE_OFFSET] & 0xFF;
            if (type == 0x05 || type == 0x0F) {
                return true;
            }
        }
        return false;
    }
}
