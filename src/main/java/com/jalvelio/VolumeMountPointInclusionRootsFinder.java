/*
 * Builds, for each scanned volume, the list of mount points to visit and the inclusion entries
 * under each. find widens the selection's roots with mount points lying under selected nodes, then
 * groups all roots by the mount point the decomposer assigns them. Next it adds selected mount
 * nodes that match a known volume's mount point, and gathers roots with no volume into one
 * MissingMountPointsVolume. Finally it drops empty groups and volumes. Every input volume has a
 * list in the map before the mount node step, which relies on it; the missing volume is added
 * after that step, so its fixed singleton lists are never added to.
 */
package com.jalvelio;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.TreePathDecomposer;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryBooleanResultVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolumeMountPointInclusionRootsFinder
{
    private static final Logger LOGGER = LoggerFactory.getLogger(VolumeMountPointInclusionRootsFinder.class);

    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final Device missingMountPointDevice;

    public VolumeMountPointInclusionRootsFinder(StringResource strRes, TreePathFactory treePathFactory, Device missingMountPointDevice)
    {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.missingMountPointDevice = missingMountPointDevice;
    }

    public Map<Volume, List<MountPointInclusionRoots>> find(SelectionModel selectionModel, Iterable<Volume> volumes)
    {
        // roots is iterated once for each considered mount point, while additions go into the
        // separate set, so the loop never sees its own additions.
        final Iterable<InclusionEntry> roots = selectionModel.listInclusionRoots();
        Set<InclusionEntry> inclusionRoots = Sets.newHashSet(roots);
        for (final Volume volume : volumes)
        {
            for (final TreePath mountPoint : volume.getMountPoints())
            {
                // Only an explicit No skips the mount point; any other result lets a selected
                // ancestor pull it in.
                if (selectionModel.isIncluded(new SelectionNode(mountPoint)) == InclusionResult.No)
                {
                    continue;
                }
                for (InclusionEntry root : roots)
                {
                    if (root.accept(new InclusionEntryBooleanResultVisitor()
                    {
                        public boolean visit(InclusionItem item)
                        {
                            return false;
                        }

                        public boolean visit(InclusionNode node)
                        {
                            // Example: a selected node /data is an ancestor of mount point
                            // /data/disk, so /data/disk becomes a root of its own and is later
                            // grouped under the mount point the decomposer finds for it; an
                            // InclusionItem never pulls in a mount point.
                            return node.getPath().isAncestorOf(mountPoint);
                        }
                    }))
                    {
                        final InclusionNode inclusionNode = new InclusionNode(mountPoint);
                        inclusionRoots.add(inclusionNode);
                        break;
                    }
                }
            }
        }
        GroupResult groupResult = groupRootsByMountPoint(volumes, inclusionRoots);

        final Map<Volume, List<MountPointInclusionRoots>> volumeRootsMap = Maps.newHashMap();
        for (Volume volume : volumes)
        {
            // The check keeps the first list when volumes yields an equal volume twice; every
            // input volume gets a list here, even one with no roots.
            if (!volumeRootsMap.containsKey(volume))
            {
                volumeRootsMap.put(volume, Lists.<MountPointInclusionRoots>newArrayList());
            }
        }
        for (MountPointInclusionRoots mountPointRoot : groupResult.getGroupedRoots())
        {
            // The grouped volume comes from a decomposer built over these same volumes, so it is
            // expected to be a key; a volume that is not a key would make get return null.
            volumeRootsMap.get(mountPointRoot.getVolume()).add(mountPointRoot);
        }

        // Include Reparse point nodes explicitly in the scan
        addInclusionRootsForMountNodes(selectionModel, volumes, volumeRootsMap);
        // Roots with no volume are keyed by a new MissingMountPointsVolume, which is not in
        // volumes, so the cleanup that follows leaves it alone.
        addMissingMountPointVolumes(volumeRootsMap, groupResult.getMissingRoots());
        removeEmptyVolumesAndNullRoots(volumes, volumeRootsMap);
        return volumeRootsMap;
    }

    /**
     * Each selected mount node that equals some volume's mount point is added to the group of
     * every mount point of its own volume that lies above it. The group is created when absent,
     * and a node already covered by an inclusion node on the same path line is left out.
     */
    private void addInclusionRootsForMountNodes(SelectionModel selectionModel, Iterable<Volume> volumes, Map<Volume, List<MountPointInclusionRoots>> volumeRootsMap)
    {
        for (Volume volume : volumes)
        {
            for (TreePath mountNode : volume.getMountNodes())
            {
                if (selectionModel.isIncluded(new SelectionNode(mountNode)) == InclusionResult.No)
                {
                    // Mount node actually not selected; can be ignored.
                    continue;
                }
                // hasTargetVolume needs an exact path match against every volume's mount points;
                // without one, the node is only logged.
                if(!hasTargetVolume(volumes, mountNode)) {
                    LOGGER.warn(strRes.getString("mount.point.has.no.detectable.target.volume"),
                                mountNode.getFullPath(Joiner.on(File.separatorChar)));
                    continue;
                }
                for (TreePath mountPoint : volume.getMountPoints())
                {
                    if (mountPoint.isAncestorOf(mountNode))
                    {
                        // volumeRootsMap.get(volume) is non-null because find gave every input
                        // volume a list before this step.
                        final Optional<MountPointInclusionRoots> rootsOptional = findRootsListForMountPoint(volumeRootsMap.get(volume), mountPoint);
                        if (rootsOptional.isPresent())
                        {
                            final List<InclusionEntry> roots = rootsOptional.get().getRoots();
                            if (hasInclusionRootIn(mountNode, roots))
                            {
                                // No need to add missing mount node, because there is such a mount node already as inclusion root.
                                continue;
                            }
                            final InclusionNode mountNodeInclusion = new InclusionNode(mountNode);
                            if (!roots.contains(mountNodeInclusion))
                            {
                                roots.add(mountNodeInclusion);
                            }
                        }
                        else
                        {
                            List<InclusionEntry> roots = Lists.newArrayList();
                            roots.add(new InclusionNode(mountNode));
                            // A mount point with no grouped roots gets a new group holding only
                            // the mount node, so the node is included even when nothing else under
                            // that mount point was selected.
                            volumeRootsMap.get(volume).add(new MountPointInclusionRoots(mountPoint, volume, roots));
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches all volumes' mount points in turn and returns at the first exact equals match;
     * returns false when there are no volumes or mount points.
     */
    private boolean hasTargetVolume(Iterable<Volume> volumes, TreePath mountNode) {
        for(Volume targetVolume : volumes) {
            for(TreePath path : targetVolume.getMountPoints()) {
                if(path.equals(mountNode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs after every step that adds groups. A volume absent from the map is skipped, and a
     * volume whose groups are all null or empty loses its key, so each input volume left in the
     * result has a non-empty group.
     */
    private void removeEmptyVolumesAndNullRoots(Iterable<Volume> volumes, Map<Volume, List<MountPointInclusionRoots>> volumeRootsMap)
    {
        for (Volume volume : volumes)
        {
            List<MountPointInclusionRoots> rootsList = volumeRootsMap.get(volume);
            if (rootsList == null)
            {
                continue;
            }
            Iterables.removeIf(rootsList, new Predicate<MountPointInclusionRoots>()
            {
                @Override
                public boolean apply(MountPointInclusionRoots mountPointRoots)
                {
                    return mountPointRoots == null || mountPointRoots.getRoots().isEmpty();
                }
            });
            if (rootsList.isEmpty())
            {
                volumeRootsMap.remove(volume);
            }
        }
    }

    /**
     * Finds the group whose mount point equals the given path, skipping null entries; the result
     * is absent when none matches.
     */
    private Optional<MountPointInclusionRoots> findRootsListForMountPoint(List<MountPointInclusionRoots> roots, final TreePath mountPoint)
    {
        return Iterables.tryFind(roots, new Predicate<MountPointInclusionRoots>()
        {
            @Override
            public boolean apply(@Nullable MountPointInclusionRoots r)
            {
                return r != null && mountPoint.equals(r.getMountPoint());
            }
        });
    }

    /**
     * Example: for mount node /a/b, a node /a covers it and a node /a/b/c lies inside it, so both
     * return true; an InclusionItem or a node /x returns false.
     */
    private boolean hasInclusionRootIn(final TreePath mountNode, List<InclusionEntry> roots)
    {
        for (InclusionEntry root : roots)
        {
            if (root.accept(new InclusionEntryBooleanResultVisitor()
            {
                public boolean visit(InclusionItem item)
                {
                    return false;
                }

                public boolean visit(InclusionNode node)
                {
                    return mountNode.startsWith(node.getPath()) || node.getPath().startsWith(mountNode);
                }
            }))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs the grouped roots with the root paths of entries for which no volume was found.
     */
    private static class GroupResult
    {
        private final Iterable<MountPointInclusionRoots> groupedRoots;
        private final Set<TreePath> missingRoots;

        GroupResult(Iterable<MountPointInclusionRoots> groupedRoots, Set<TreePath> missingRoots)
        {
            this.groupedRoots = groupedRoots;
            this.missingRoots = missingRoots;
        }

        Iterable<MountPointInclusionRoots> getGroupedRoots()
        {
            return groupedRoots;
        }

        Set<TreePath> getMissingRoots()
        {
            return missingRoots;
        }
    }

    /**
     * Uses the decomposer to find the mount point and volume of each root, collecting roots into
     * one group per mount point; the result holds the map's live values view, in no fixed order.
     */
    private GroupResult groupRootsByMountPoint(Iterable<Volume> volumes, Iterable<InclusionEntry> roots)
    {
        final Map<TreePath, MountPointInclusionRoots> rootsGroupedByMountPoint = new HashMap<>();
        final Set<TreePath> missingRoots = Sets.newHashSet();

        TreePathDecomposer decomposer = new TreePathDecomposer(treePathFactory, volumes);
        for (InclusionEntry root : roots)
        {
            java.util.Optional<DecomposedTreePath> pathOptional = decomposer.find(root.getPath());
            if(!pathOptional.isPresent()) {
                LOGGER.debug(strRes.getString("could.not.find.parent.volume.for.selection.root"), root.getPath().getFullPath(Joiner.on(File.separatorChar)));
                // The path's getRoot() value is recorded instead of the entry, so several roots
                // sharing it yield one missing mount point.
                final TreePath rootMountPoint = root.getPath().getRoot();
                missingRoots.add(rootMountPoint);
                continue;
            }

            final DecomposedTreePath path = pathOptional.get();

            final TreePath mountPoint = path.getMountPoint();
            final MountPointInclusionRoots mountRoots;
            if(rootsGroupedByMountPoint.containsKey(mountPoint)) {
                mountRoots = rootsGroupedByMountPoint.get(mountPoint);
            } else {
                // New groups get a mutable ArrayList because addInclusionRootsForMountNodes later
                // adds mount nodes to it.
                mountRoots = new MountPointInclusionRoots(path.getMountPoint(), path.getVolume(), Lists.<InclusionEntry> newArrayList());
            }
            mountRoots.getRoots().add(root);
            rootsGroupedByMountPoint.put(mountPoint, mountRoots);
        }
        return new GroupResult(rootsGroupedByMountPoint.values(), missingRoots);
    }

    /**
     * Calls the factory once with the whole set, then gives each mount point its own group holding
     * only an InclusionNode for itself. An empty set returns an empty map without calling the
     * factory. The returned map and root lists cannot be changed.
     */
    protected <T extends Volume> Map<Volume, List<MountPointInclusionRoots>> createVolumeMountPointRoots(Set<TreePath> mountPoints,
        Function<Set<TreePath>, T> newVolumeFunction)
    {
        if (mountPoints.isEmpty())
        {
            return Collections.emptyMap();
        }
        T volume = newVolumeFunction.apply(mountPoints);
        List<MountPointInclusionRoots> roots = Lists.newArrayList();
        for (TreePath mountPoint : mountPoints)
        {
            roots.add(new MountPointInclusionRoots(mountPoint, volume, Collections.<InclusionEntry> singletonList(new InclusionNode(mountPoint))));
        }

        return Collections.<Volume, List<MountPointInclusionRoots>> singletonMap(volume, roots);
    }

    protected void addMissingMountPointVolumes(Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots, Set<TreePath> missingMountPoints)
    {
        // putAll copies the singleton map into the caller's mutable map; an existing key equal by
        // device and mount point set would have its list replaced.
        volumeMountPointRoots.putAll(createVolumeMountPointRoots(missingMountPoints, new Function<Set<TreePath>, MissingMountPointsVolume>()
        {
            @Override
            public MissingMountPointsVolume apply(Set<TreePath> mountPoints)
            {
                return new MissingMountPointsVolume(missingMountPointDevice, mountPoints);
            }
        }));
    }


}
