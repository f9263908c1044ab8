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
    private final List<Volume> volumes;

    /**
     * The volumes' paths are already tree paths of the storage system, so the factory is not
     * needed to parse them.
     */
    public VolumeGuidTransform(TreePathFactory treePathFactory, Iterable<Volume> volumes) {
        this.volumes = ImmutableList.copyOf(volumes);
    }

    @Override
    public TreePath resolve(TreePath path) {
        if (path.isEmpty()) {
            return path;
        }
        TreePath root = path.getRoot();
        for (Volume volume : volumes) {
            if (volume.getRootPath().equals(root) && !Iterables.isEmpty(volume.getMountPoints())) {
                return Iterables.getFirst(volume.getMountPoints(), null).append(path.skip(1));
            }
        }
        return path;
    }
}
