package com.talrotro.volsnaps.jfs2.backup.jfs2;

import java.nio.file.Path;

/**
 * Creates the snapshot of one volume, to be read at the given mount point.
 */
public interface Jfs2SnapshotFactory {

    Jfs2Snapshot create() throws Jfs2Exception;

    Jfs2Volume getVolume();

    Path getMountPoint();
}
