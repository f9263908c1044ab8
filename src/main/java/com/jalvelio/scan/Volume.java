package com.jalvelio.scan;

import com.jalvelio.common.TreePath;

import java.util.Optional;
import java.util.Set;

/**
 * TreePathDecomposer matches paths against getMountPoints() and finds a volume by exact equality
 * with one of its mount points. getMountInput and getMountOutput take such a mount point.
 */
public interface Volume {
    /**
     * Name of the volume
     * @return name of the volume
     */
    String getName();
    /**
     * Root path of the volume
     * @return root path
     */
    TreePath getRootPath();
    /**
     * Is the security information of the volume accessible?
     * @return is security information accessible
     */
    boolean isSecurityInfoAccessible();
    /**
     * Devices on this volume
     * @return iterable of devices
     */
    Iterable<Device> getDevices();
    /**
     * File system type of the volume (e.g. "ext4", "NTFS")
     * @return the type, empty where the volume has no file system of its own or cannot tell it
     */
    default Optional<String> getFileSystemType() {
        return Optional.empty();
    }
    /**
     * Tells all mount point's path
     * @return iterable of mount points
     */
    Iterable<TreePath> getMountPoints();
    /**
     * Returns the mount nodes of the volume
     * @return set of mount node paths
     */
    Set<TreePath> getMountNodes();

    /**
     * Returns a MountInput for a mount point in volumes list
     * @param mountPoint mount point of the volume
     */
    MountInput getMountInput(TreePath mountPoint);
    /**
     * Returns a MountOutput for a mount point in volumes list
     * @param mountPoint mount point of the volume
     */
    MountOutput getMountOutput(TreePath mountPoint);
}
