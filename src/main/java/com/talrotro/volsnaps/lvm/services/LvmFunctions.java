package com.talrotro.volsnaps.lvm.services;

import com.talrotro.volsnaps.lvm.models.LvmVolume;

import java.util.Collection;

/**
 * The LVM operations the snapshot provider needs.
 */
public interface LvmFunctions {

    /**
     * An LVM command failed.
     */
    class LvmException extends Exception {
        public LvmException(String message) {
            super(message);
        }
    }

    Collection<LvmVolume> getVolumes() throws LvmException;

    /**
     * Creates a snapshot of the given size in bytes, named snapshotName, of the volume at path.
     */
    void createSnapshot(long size, String snapshotName, String path) throws LvmException;

    void removeSnapshot(String path) throws LvmException;

    boolean isInstalled();
}
