package com.jalvelio.service.fsr.windows;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.model.SpecialPathResolver;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

/**
 * Maps a path under a volume's GUID root (\\?\Volume{GUID}\) to the same path under the volume's
 * first mount point, such as C:\. Other paths, and paths of volumes without a mount point, are
 * returned unchanged.
 */
public class VolumeGuidTransform implements SpecialPathResolver {
    private final TreePathFactory treePathFactory;
    private final List<Volume> volumes;

    public VolumeGuidTransform(TreePathFactory treePathFactory, Iterable<Volume> volumes) {
        this.treePathFactory = treePathFactory;
        this.volumes = ImmutableList.copyOf(volumes);
    }

    @Override
    public TreePath resolve(TreePath path) {
        if (path.isEmpty()) {
            return path;
        }
        TreePath root = path.getRoot();
        for (Volume volume : volumes) {
            TreePath volumeRoot = treePathFactory.parse(volume.getRootPath().getFullPath("\\"));
            if (volumeRoot.equals(root) && !Iterables.isEmpty(volume.getMountPoints())) {
                TreePath mountPoint = treePathFactory.parse(Iterables.getFirst(volume.getMountPoints(), null).getFullPath("\\"));
                return mountPoint.append(path.skip(1));
            }
        }
        return path;
    }
}
