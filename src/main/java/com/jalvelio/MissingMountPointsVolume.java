/*
 * A Volume for mount points with no live volume behind them. It reports a fixed name, one device,
 * the given mount points, no mount nodes and no security info. Root path, mount output and item or
 * link creation throw UnsupportedOperationException, so it can be grouped and used as a map key
 * but not scanned. Equality and hash combine the device with the mount points object's own equals
 * and hashCode; the finder passes a Set, so two instances over equal sets are one key.
 */
package com.jalvelio;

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
 * This Volume is used for mount points that no longer exist.
 */
class MissingMountPointsVolume implements Volume
{
    private final Device device;
    private final Iterable<TreePath> mountPoints;

    MissingMountPointsVolume(Device device, Iterable<TreePath> mountPoints)
    {
        this.device = device;
        this.mountPoints = mountPoints;
    }

    @Override
    public String getName()
    {
        return "missing volume";
    }

    @Override
    public TreePath getRootPath()
    {
        // No single root exists for a group of missing mount points, so asking for one fails.
        throw new UnsupportedOperationException();
    }

    public boolean isSecurityInfoAccessible()
    {
        return false;
    }

    @Override
    public Iterable<Device> getDevices()
    {
        return Collections.singleton(device);
    }

    @Override
    public Iterable<TreePath> getMountPoints()
    {
        return mountPoints;
    }

    @Override
    public Set<TreePath> getMountNodes()
    {
        return Collections.emptySet();
    }

    @Override
    public MountInput getMountInput(TreePath treePath)
    {
        // A fresh input is returned on every call; it can be obtained, but each of its create
        // methods throws.
        return new MissingMountInput();
    }

    @Override
    public MountOutput getMountOutput(TreePath mountPath)
    {
        throw new UnsupportedOperationException();
    }

    private static class MissingMountInput implements MountInput
    {
        @Override
        public ItemInput createItem(ScanItem scanItem) throws IOException
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public LinkInput createLink(ScanLink scanLink) throws IOException
        {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        MissingMountPointsVolume that = (MissingMountPointsVolume) o;
        // device must be non-null here and in hashCode, since neither the constructor nor these
        // methods check it.
        if (!device.equals(that.device))
        {
            return false;
        }
        return getMountPoints().equals(that.getMountPoints());
    }

    @Override
    public int hashCode()
    {
        int result = device.hashCode();
        result = 31 * result + getMountPoints().hashCode();
        return result;
    }
}
