/*
 * Holds the inclusion entries grouped under one mount point, together with the volume that owns
 * it; each constructor argument is null-checked.
 */
package com.jalvelio;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionEntry;
import com.google.common.base.Preconditions;

import java.util.List;

public class MountPointInclusionRoots
{
    private final TreePath mountPoint;
    private final Volume volume;
    private final List<InclusionEntry> roots;

    public MountPointInclusionRoots(TreePath mountPoint, Volume volume, List<InclusionEntry> roots)
    {
        Preconditions.checkNotNull(mountPoint, "mountPoint");
        Preconditions.checkNotNull(volume, "volume");
        Preconditions.checkNotNull(roots, "roots");
        this.mountPoint = mountPoint;
        this.volume = volume;
        // The list is kept by reference, not copied, so the finder can add entries through
        // getRoots; that works only when the list passed in is mutable.
        this.roots = roots;
    }

    public TreePath getMountPoint()
    {
        return mountPoint;
    }

    public Volume getVolume()
    {
        return volume;
    }

    public List<InclusionEntry> getRoots()
    {
        return roots;
    }
}
