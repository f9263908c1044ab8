package com.talrotro.volsnaps.lvm;

/**
 * Naming and sizing rules for LVM snapshots.
 */
public final class LvmUtils {
    private static final long SECTOR_SIZE = 512;
    /**
     * The default LVM extent size, the smallest snapshot lvcreate makes.
     */
    private static final long MIN_SNAPSHOT_SIZE = 4L * 1024 * 1024;
    private static final int MAX_NAME_LENGTH = 127;

    private LvmUtils() {
    }

    /**
     * The snapshot's logical volume name: the origin name and the backup date, with every character
     * LVM does not allow in names replaced by '_'.
     */
    public static String generateSnapshotName(String volumeName, String backupDate) {
        String name = (volumeName + "_snap_" + backupDate).replaceAll("[^A-Za-z0-9+_.-]", "_");
        return name.length() > MAX_NAME_LENGTH ? name.substring(name.length() - MAX_NAME_LENGTH) : name;
    }

    /**
     * Rounds a snapshot size in bytes up to whole sectors, and up to one extent at least.
     */
    public static long fixSize(long size) {
        long sectors = (Math.max(size, MIN_SNAPSHOT_SIZE) + SECTOR_SIZE - 1) / SECTOR_SIZE;
        return sectors * SECTOR_SIZE;
    }
}
