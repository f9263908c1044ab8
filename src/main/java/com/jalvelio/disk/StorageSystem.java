/*
 * Entry point to one storage platform. It supplies the path factory, checks security access, adds
 * network volumes, lists volumes, builds entry systems for a volume path, splits paths by volume,
 * and reports drive types. Only createMountOutput has a body here; it is built on listVolumes and
 * VolumeFunctions.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.base.Function;

import java.util.Optional;

public interface StorageSystem {

    TreePathFactory getTreePathFactory();
    
    boolean checkSecurityInfo(final TreePath ntPath, final String username, final IssueHandler issueHandler);
    
    NetworkVolume addNetworkVolume(final String networkPath, final IssueHandler issueHandler);
    
    Iterable<Volume> listVolumes();

    /**
     * The output of the volume that holds path, the volume found as for a mount's original
     * location.
     */
    default MountOutput createMountOutput(final TreePath path) {
        // The volume list is fetched once and used for both lookups, so the parent-path search and
        // the volume search see the same volumes.
        final Iterable<Volume> volumes = listVolumes();
        // Picks the volume whose path is the longest parent of the given path; if there is none,
        // or no volume matches that path, this throws IllegalArgumentException naming the path.
        // The output is then requested for the full path, not for the volume root.
        return VolumeFunctions.findLongestParentPath(volumes, path)
                .flatMap(volumePath -> VolumeFunctions.findVolume(volumes, volumePath))
                .orElseThrow(() -> new IllegalArgumentException("no volume holds " + path))
                .getMountOutput(path);
    }
    
    TreeEntrySystem getVolumeEntrySystem(
            final Volume volume, final TreePath treePath);
    
    TreeEntrySystem getVolumeEntrySystem(
            final Volume volume,
            final TreePath treePath,
            final Optional<Function<TreePath, TreePath>> pathFunction);

    Optional<DecomposedTreePath> decomposePath(
            final TreePath path,
            final Iterable<Volume> volumes);

    /**
     * The kind of drive the given path lies on.
     */
    DriveType getDriveType(final TreePath path);
    
}
