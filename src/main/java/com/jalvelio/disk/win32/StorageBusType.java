/*
 * Turns a native bus type number into a constant by its position among the declared constants.
 */
package com.jalvelio.disk.win32;

/**
 * STORAGE_BUS_TYPE, in the order of its values.
 */
enum StorageBusType {
    /**
     * The declaration order is the mapping, so inserting or reordering constants changes which
     * number means which bus.
     */
    Unknown, Scsi, Atapi, Ata, Ieee1394, Ssa, Fibre, USB, RAID, iScsi, Sas, Sata, Sd, Mmc, Virtual,
    FileBackedVirtual, Spaces, Nvme, SCM, Ufs;

    static StorageBusType fromValue(int value) {
        StorageBusType[] types = values();
        // Negative values and values past Ufs fall back to Unknown instead of throwing; for
        // example, 11 gives Sata.
        return value >= 0 && value < types.length ? types[value] : Unknown;
    }
}
