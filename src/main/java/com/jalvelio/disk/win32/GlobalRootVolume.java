/*
 * Presents one disk volume, reached through a GLOBALROOT device path, as a special volume. The
 * constructor joins the fixed prefix, the given hard-disk volume name and a trailing backslash
 * into one name. From that name it derives the root path, the only mount point and a single
 * UnknownDrive device, and none of them change afterwards. Mount input and output are handed to
 * the injected service and factory on each call.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.MountInputService;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.SpecialVolume;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Set;

class GlobalRootVolume implements SpecialVolume {
    private static final String GlobalRootBaseName = "\\\\?\\GLOBALROOT\\Device\\";

    private final MountInputService mountInputService;
    private final MountOutputFactory mountOutputFactory;

    private final String name;
    private final TreePath rootPath;
    private final Iterable<TreePath> mountPoints;
    private final boolean securityInfoAccessible;
    private final Iterable<Device> devices;

    GlobalRootVolume(
            MountInputService mountInputService,
            MountOutputFactory mountOutputFactory,
            TreePathFactory treePathFactory,
            String hardDiskVolume,
            boolean securityInfoAccessible) {
        this.mountInputService = mountInputService;
        this.mountOutputFactory = mountOutputFactory;
        // Example: a volume name of HarddiskVolume3 gives \\?\GLOBALROOT\Device\HarddiskVolume3\
        // as the name.
        name = GlobalRootBaseName + hardDiskVolume + "\\";
        rootPath = treePathFactory.create(name);
        // The only mount point is parsed from the same name, while the root path above comes from
        // create.
        mountPoints = Collections.singletonList(treePathFactory.parse(name));
        this.securityInfoAccessible = securityInfoAccessible;

        devices = ImmutableList.of(new UnknownDrive(name));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TreePath getRootPath() {
        return rootPath;
    }

    @Override
    public boolean isSecurityInfoAccessible() {
        return securityInfoAccessible;
    }

    @Override
    public Iterable<Device> getDevices() {
        return devices;
    }

    @Override
    public Iterable<TreePath> getMountPoints() {
        return mountPoints;
    }

    @Override
    public Set<TreePath> getMountNodes() {
        // Always empty, whatever mount points the volume has.
        return Collections.emptySet();
    }

    @Override
    public MountInput getMountInput(TreePath treePath) {
        // A new mount-input factory is requested for this volume on every call, so nothing is kept
        // between paths.
        return mountInputService.createMountInputFactory(this).createMountInput(treePath);
    }

    @Override
    public MountOutput getMountOutput(TreePath mountPath) {
        return mountOutputFactory.createMountOutput(mountPath);
    }
}
