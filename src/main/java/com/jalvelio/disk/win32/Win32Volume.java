/*
 * Holds one local Windows volume as Win32StorageSystem builds it: name, root path, file system
 * name, devices, mount points and mount nodes. The getters return the stored collections
 * themselves, not copies. Mount input is built through the input service on each call, while mount
 * output is passed straight to the shared output factory.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.MountInputService;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Optional;
import java.util.Set;

class Win32Volume implements Volume {

    private final MountInputService mountInputService;
    private final MountOutputFactory mountOutputFactory;

    private final String name;
    private final TreePath rootPath;
    private final String fileSystemName;
    private final List<Device> drives;
    /**
     * Sorted, with descendants of an earlier entry removed, and always including the volume name's
     * own path when built by Win32StorageSystem.
     */
    private final List<TreePath> mountPoints;
    /**
     * Filled only for NTFS volumes, so it is empty for any other file system.
     */
    private final Set<TreePath> mountNodes;

    Win32Volume(MountInputService mountInputService,
                MountOutputFactory mountOutputFactory,
                String name,
                String fileSystemName,
                TreePath rootPath,
                List<Device> drives,
                List<TreePath> mountPoints,
                Set<TreePath> mountNodes) {
        // Only the two services are checked here; the other arguments are stored as given.
        Preconditions.checkNotNull(mountInputService, "mountInputService");
        Preconditions.checkNotNull(mountOutputFactory, "mountOutputFactory");
        this.mountInputService = mountInputService;
        this.mountOutputFactory = mountOutputFactory;
        this.name = name;
        this.fileSystemName = fileSystemName;
        this.rootPath = rootPath;
        this.drives = drives;
        // mountPoints is expected to be sorted
        this.mountPoints = mountPoints;
        this.mountNodes = mountNodes;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public TreePath getRootPath() {
        return this.rootPath;
    }

    /**
     * Always true, so parsers for this volume always try to read security information.
     */
    @Override
    public boolean isSecurityInfoAccessible() {
        return true;
    }

    @Override
    public Iterable<Device> getDevices() {
        return this.drives;
    }

    @Override
    public Optional<String> getFileSystemType() {
        // A null file system name comes back as an empty Optional rather than null.
        return Optional.ofNullable(this.fileSystemName);
    }

    @Override
    public Iterable<TreePath> getMountPoints() {
        // Callers see the stored list, so changes made to it through this reference affect the
        // volume.
        return this.mountPoints;
    }

    @Override
    public Set<TreePath> getMountNodes() {
        return this.mountNodes;
    }

    /**
     * Asks the input service for a new factory on every call.
     */
    @Override
    public MountInput getMountInput(TreePath treePath) {
        return mountInputService.createMountInputFactory(this).createMountInput(treePath);
    }

    @Override
    public MountOutput getMountOutput(TreePath treePath) {
        return this.mountOutputFactory.createMountOutput(treePath);
    }
}
