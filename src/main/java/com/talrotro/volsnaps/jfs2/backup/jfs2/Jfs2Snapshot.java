package com.talrotro.volsnaps.jfs2.backup.jfs2;

import java.nio.file.Path;

/**
 * A snapshot of one JFS2 volume, readable at its mount point while mounted.
 */
public interface Jfs2Snapshot {

    Jfs2Volume getVolume();

    void mount() throws Jfs2Exception;

    void unmount() throws Jfs2Exception;

    /**
     * Deletes the snapshot; deleting it again does nothing.
     */
    void delete() throws Jfs2Exception;

    Path getMountPoint();

    boolean isMounted();
}
