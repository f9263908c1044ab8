/*
 * Builds the listing of one directory for display by finding the volume and mount point that hold
 * the path, reading the container's entries, and turning each into a Leaf with a converter.
 * Offline placeholders are then merged in, in sorted position, for selected paths below the target
 * that the scan did not produce. If the path cannot be resolved to a volume, an empty listing is
 * returned. An IOException while listing is logged, and the leaves read before it are still merged
 * and returned.
 */
package com.jalvelio.service.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.TreePathDecomposer;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.service.files.model.FilesModel;
import com.jalvelio.service.files.model.Leaf;
import com.jalvelio.service.files.model.LeafItem;
import com.jalvelio.service.files.model.LeafNode;
import com.jalvelio.service.files.model.ScanEntryLeafConverter;
import com.jalvelio.service.local.LocalFeatureService;
import com.jalvelio.vss.MountPointRedirectionFunction;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalFeatureService.class);

    private final StringResource strRes;

    public FilesService(StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * The returned model always carries parentPath's string form. Offline placeholders are merged
     * only once decomposition succeeds; the early return below has no children at all.
     */
    public FilesModel getFiles(StorageSystem storageSystem, SelectionModel selectionModel, TreePath parentPath) {
        Iterable<Volume> volumes = storageSystem.listVolumes();
        Optional<DecomposedTreePath> decomposedTreePathOptional = storageSystem.decomposePath(parentPath, volumes);
        if (!decomposedTreePathOptional.isPresent()) {
            return new FilesModel(parentPath.toStringArray(), selectionModel, Collections.emptyList());
        }

        DecomposedTreePath decomposedTreePath = decomposedTreePathOptional.get();
        Volume volume = decomposedTreePath.getVolume();
        TreePath mountPoint = decomposedTreePath.getMountPoint();

        // volume::getRootPath is passed as a method reference, so the root path is fetched only
        // when the redirection function calls it.
        TreeEntrySystem volumeEntrySystem = storageSystem.getVolumeEntrySystem(volume, mountPoint,
                Optional.of(
                        new MountPointRedirectionFunction(mountPoint, volume::getRootPath)));
        List<Leaf> files = Lists.newArrayList();
        TreePathDecomposer treePathDecomposer = new TreePathDecomposer(storageSystem.getTreePathFactory(), volumes);
        ScanEntryLeafConverter converter = new ScanEntryLeafConverter(strRes, selectionModel, volume.getMountNodes(),
                treePathDecomposer);
        try {
            ScanEntry scanEntry = volumeEntrySystem.locate(parentPath);
            // A non-container entry raises IllegalStateException, which the IOException handler
            // below does not catch, so it reaches the caller.
            Preconditions.checkState(scanEntry instanceof ScanContainerEntry, "parent path must denote a container");

            // try-with-resources closes the input even when readEntry throws; a null entry ends
            // the loop.
            try (ContainerInput input = volumeEntrySystem.traverse((ScanContainerEntry) scanEntry)) {
                ScanEntry entry;
                while ((entry = input.readEntry()) != null) {
                    entry.accept(converter);
                    // The same converter visits every entry, and only entries for which it reports
                    // a leaf are kept.
                    if (converter.isLeafSet()) {
                        files.add(converter.getLeaf());
                    }
                }
            }
        } catch (IOException e) {
            // After this, files holds whatever was read before the failure, and it still goes
            // through the merge below.
            LOGGER.error(strRes.getString("could.not.get.listing.for.target.path.0"),
                    parentPath.getFullPath(volumeEntrySystem.getPathJoiner()), e);
        }
        return new FilesModel(parentPath.toStringArray(), selectionModel,
                mergeOfflineLeaves(selectionModel, parentPath, files));
    }

    /**
     * Interleaves offline roots with the scanned leaves in comparator order. Example: scanned [b,
     * d] and roots [a, c, d] of the same type give a, b, c, d; the offline d is dropped because it
     * compares equal to the scanned one.
     */
    private List<Leaf> mergeOfflineLeaves(SelectionModel selectionModel, TreePath parentPath,
                                          List<Leaf> files) {
        // Sorts the caller's list in place, because the cursor consumes its roots once, front to
        // back, and needs the leaves in ascending order.
        files.sort(new LeafComparator(parentPath));
        OfflineLeafCursor offlineCursor = createOfflineCursor(parentPath, selectionModel);
        List<Leaf> merged = Lists.newArrayList();
        for (Leaf file : files) {
            merged.addAll(offlineCursor.offlineEntries(file));
            merged.add(file);
        }
        merged.addAll(offlineCursor.remainingEntries());
        return merged;
    }

    /**
     * Makes one offline leaf per direct child of targetPath that lies on the way to an inclusion
     * root, using the selection state stored for that child or null if there is none.
     */
    private OfflineLeafCursor createOfflineCursor(TreePath targetPath, SelectionModel selectionModel) {
        List<Leaf> roots = Lists.newArrayList();
        Set<TreePath> nodePaths = Sets.newHashSet();
        int targetPathElementCount = targetPath.getElementCount();
        for (InclusionEntry entry : selectionModel.listInclusionRoots()) {
            if (!targetPath.isAncestorOf(entry.getPath())) continue;
            // Cuts the inclusion path down with elementAt, one element deeper than the target, so
            // deeper inclusions map to the child of the target that leads to them.
            TreePath path = entry.getPath().elementAt(targetPathElementCount + 1);
            entry.accept(new InclusionEntryVisitor() {
                @Override
                public void visit(InclusionItem item) {
                    // Only an item that is itself the direct child becomes an offline item; an
                    // item deeper down means that child is a node.
                    if (item.getPath().equals(path)) addOfflineItem();
                    else addOfflineNode();
                }

                @Override
                public void visit(InclusionNode node) {
                    addOfflineNode();
                }

                private void addOfflineItem() {
                    ItemSelection selection =
                            selectionModel.getSelectionState(
                                    new SelectionItem(path, 0L)).orElse(null);
                    roots.add(new LeafItem(path.getName(), false,
                            OptionalLong.empty(), OptionalLong.empty(), selection,
                            Leaf.Error.OFFLINE));
                }

                private void addOfflineNode() {
                    // nodePaths makes several inclusions under the same child yield one offline
                    // node; offline items have no such check.
                    if (nodePaths.contains(path)) return;
                    NodeSelection selection =
                            selectionModel.getSelectionState(new SelectionNode(path)).orElse(null);
                    roots.add(new LeafNode(path.getName(), LeafNode.Variant.NORMAL, OptionalLong.empty(),
                            selection, Leaf.Error.OFFLINE));
                    nodePaths.add(path);
                }
            });
        }
        return new OfflineLeafCursor(targetPath, roots);
    }

}
