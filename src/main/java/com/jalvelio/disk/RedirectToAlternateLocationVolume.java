/*
 * Volume that serves only as a restore destination. Its mount points are the keys of an immutable
 * map from mount path to MountOutput, and getMountOutput looks up an exact key, so a path that is
 * not a key yields null. getRootPath and getMountInput throw UnsupportedOperationException, so
 * nothing can be read through this volume. The name is fixed, security info is always reported as
 * accessible, and there are no mount nodes.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Set;

public class RedirectToAlternateLocationVolume implements Volume {

    private final Iterable<Device> devices;
    private final ImmutableMap<TreePath, MountOutput> mountOutputMap;

    public RedirectToAlternateLocationVolume(
            final Iterable<Device> devices,
            final ImmutableMap<TreePath, MountOutput> mountOutputMap
    ) {
        Preconditions.checkNotNull(devices, "devices");
        Preconditions.checkNotNull(mountOutputMap, "mountOutputMap");

        this.devices = devices;
        this.mountOutputMap = mountOutputMap;
    }

    public String getName() {
        return "alternate-restore-location";
    }

    public TreePath getRootPath() {
        throw new UnsupportedOperationException();
    }

    public boolean isSecurityInfoAccessible() {
        return true;
    }

    public Iterable<Device> getDevices() {
        return devices;
    }

    @Override
    public Iterable<TreePath> getMountPoints() {
        // Only the map's keys are mount points; any other path has no output here.
        return mountOutputMap.keySet();
    }

    public Set<TreePath> getMountNodes() {
        return Collections.emptySet();
    }

    public MountInput getMountInput(final TreePath treePath) {
        throw new UnsupportedOperationException();
    }

    public MountOutput getMountOutput(final TreePath mountPath) {
        // Needs an exact key match: ImmutableMap.get returns null for a path that is not a mount
        // point, even if that path lies beneath one.
        return mountOutputMap.get(mountPath);
    }

}
