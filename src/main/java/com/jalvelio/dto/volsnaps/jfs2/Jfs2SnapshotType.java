package com.jalvelio.dto.volsnaps.jfs2;

/**
 * Where a JFS2 snapshot is kept: inside the file system, or on a separate logical volume.
 */
public enum Jfs2SnapshotType {
    INTERNAL, EXTERNAL
}
