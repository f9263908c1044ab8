/*
 * Volume for a single network share. The share path serves as the name source, the root path, the
 * only mount point, and the sole basis for equals and hashCode. The one device passed to the
 * constructor is the only device. Each getMountInput call asks MountInputService for a factory
 * bound to this volume, while outputs come from the injected output factory. The two volatile
 * flags hold per-share options that can change after construction and are seen by other threads
 * without locking.
 */
package com.jalvelio.disk;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NetworkDevice;
import com.jalvelio.scan.Volume;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Set;

public class NetworkVolume implements Volume {

    private final MountInputService mountInputService;
    private final MountOutputFactory mountOutputFactory;
    /**
     * A one-element immutable list holding the share path, so the share root is the only mount
     * point.
     */
    private final Iterable<TreePath> mountPoints;
    private final Iterable<Device> devices;
    private final NetworkPath path;
    private final boolean securityInfoAccessible;
    // Per-share options from the network model, set after the volume is added.
    private volatile boolean filesMarkedOfflineSkipped;
    private volatile boolean useLegacyTraversal;

    public NetworkVolume(
            final MountInputService mountInputService,
            final MountOutputFactory mountOutputFactory,
            final NetworkDevice device,
            final NetworkPath path,
            final boolean securityInfoAccessible
    ) {
        Preconditions.checkNotNull(mountInputService, "mountInputService");
        Preconditions.checkNotNull(mountOutputFactory, "mountOutputFactory");
        Preconditions.checkNotNull(device, "device");
        Preconditions.checkNotNull(path, "path");

        this.path = path;
        this.mountInputService = mountInputService;
        this.mountOutputFactory = mountOutputFactory;
        this.mountPoints = ImmutableList.<TreePath>of(path);
        this.devices = ImmutableList.<Device>of(device);
        // Fixed at construction, unlike the two option flags.
        this.securityInfoAccessible = securityInfoAccessible;
    }

    public String getName() {
        return path.getName();
    }

    public TreePath getRootPath() {
        return path;
    }

    public boolean isSecurityInfoAccessible() {
        return securityInfoAccessible;
    }

    public boolean isFilesMarkedOfflineSkipped() {
        return filesMarkedOfflineSkipped;
    }

    public void setFilesMarkedOfflineSkipped(boolean filesMarkedOfflineSkipped) {
        this.filesMarkedOfflineSkipped = filesMarkedOfflineSkipped;
    }

    public boolean isUseLegacyTraversal() {
        return useLegacyTraversal;
    }

    public void setUseLegacyTraversal(boolean useLegacyTraversal) {
        this.useLegacyTraversal = useLegacyTraversal;
    }

    public Iterable<Device> getDevices() {
        return devices;
    }

    @Override
    public Iterable<TreePath> getMountPoints() {
        return mountPoints;
    }

    /**
     * A network volume has no mount nodes, so this is always empty.
     */
    public Set<TreePath> getMountNodes() {
        return Collections.emptySet();
    }

    public MountInput getMountInput(final TreePath treePath) {
        // Nothing is cached: every call creates a new factory from the service, passing this
        // volume.
        return mountInputService.createMountInputFactory(this).createMountInput(treePath);
    }

    public MountOutput getMountOutput(final TreePath treePath) {
        return mountOutputFactory.createMountOutput(treePath);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final NetworkVolume that = (NetworkVolume) o;

        // Only the share path counts; two volumes for the same share are equal even when their
        // devices, security access or option flags differ.
        return (path.equals(that.path));
    }

    @Override
    public int hashCode() {
        // Hashes the same path that equals compares, which keeps the two consistent for use in
        // sets and maps.
        return path.hashCode();
    }
    
}
