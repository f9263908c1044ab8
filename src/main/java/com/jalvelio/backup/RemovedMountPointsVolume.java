/*
 * A Volume made only of one device and a set of mount points for removed mounts, letting them pass
 * through code that expects a volume without any file system behind them. Its root path and mount
 * output throw UnsupportedOperationException, its mount input is an object whose create methods
 * throw, and equality and hashing depend on the mount points and the device alone.
 */
package com.jalvelio.backup;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanLink;
import com.jalvelio.scan.Volume;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * A dummy volume which represents the removed mount points
 */
class RemovedMountPointsVolume implements Volume {

    private final Iterable<TreePath> mountPoints;
    private final Device device;

    RemovedMountPointsVolume(Device device, Iterable<TreePath> mountPoints) {
        this.device = device;
        this.mountPoints = mountPoints;
    }

    @Override
    public String getName() {
        // Every instance returns the same name, so the name cannot tell two removed volumes apart;
        // equals uses mount points and device instead.
        return "removed volume";
    }

    @Override
    public TreePath getRootPath() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSecurityInfoAccessible() {
        return false;
    }

    @Override
    public Iterable<Device> getDevices() {
        return Collections.singleton(device);
    }

    @Override
    public Iterable<TreePath> getMountPoints() {
        return mountPoints;
    }

    @Override
    public Set<TreePath> getMountNodes() {
        // Always empty: a removed volume has no mount nodes to report.
        return Collections.emptySet();
    }

    @Override
    public MountInput getMountInput(TreePath mountPath) {
        // The path is ignored and a fresh input is returned on each call; creating an item or link
        // from it throws.
        return new RemovedMountInput();
    }

    @Override
    public MountOutput getMountOutput(TreePath mountPath) {
        throw new UnsupportedOperationException();
    }

    private static class RemovedMountInput implements MountInput {

        @Override
        public ItemInput createItem(ScanItem item) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public LinkInput createLink(ScanLink link) throws IOException {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity short-cut, then an exact class match, so a subclass instance never equals this
        // type.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemovedMountPointsVolume that = (RemovedMountPointsVolume) o;

        if (!getMountPoints().equals(that.getMountPoints())) return false;
        return device.equals(that.device);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals with the factor 31, keeping equal volumes on
        // equal hash codes.
        int result = getMountPoints().hashCode();
        result = 31 * result + device.hashCode();
        return result;
    }
}
