/*
 * Turns one scan entry at a time into a Leaf. The caller lets an entry accept this visitor, then
 * checks isLeafSet and takes the result with getLeaf. Each visit looks up the entry's selection
 * state in the SelectionModel, and a missing state becomes a null selection. Node links become
 * MOUNT or LINK nodes by checking mountNodes and the volumes above the link. Errors and listing
 * markers produce no leaf.
 */
package com.jalvelio.service.files.model;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.scan.TreePathDecomposer;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanEntryLeafConverter implements ScanEntryVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanEntryLeafConverter.class);

    private final SelectionModel selectionModel;
    private final StringResource strRes;
    private final Set<TreePath> mountNodes;
    private final TreePathDecomposer decomposer;

    /**
     * Holds the result of the latest visit until getLeaf takes it; null means there is nothing to
     * take.
     */
    private Leaf leaf;

    public ScanEntryLeafConverter(StringResource strRes, SelectionModel selectionModel, Set<TreePath> mountNodes,
                                  TreePathDecomposer decomposer) {
        this.selectionModel = selectionModel;
        this.strRes = strRes;
        this.mountNodes = mountNodes;
        this.decomposer = decomposer;
    }

    public boolean isLeafSet() {
        return leaf != null;
    }

    public Leaf getLeaf() {
        // Throws IllegalStateException when no leaf is pending, for example after a ScanError or a
        // listing marker, so call isLeafSet first.
        Preconditions.checkState(this.leaf != null, "Leaf was not set");
        Leaf leaf = this.leaf;
        // Clearing hands each leaf over exactly once; a second call without a new visit fails
        // instead of repeating it.
        this.leaf = null;
        return leaf;
    }

    @Override
    public void visit(ScanItem scanItem) {
        // Item selection is keyed by both path and last-modified time.
        ItemSelection selection = selectionModel.getSelectionState(new SelectionItem(scanItem.getPath(),
                scanItem.getLastModified())).orElse(null);

        leaf = new LeafItem(scanItem.getName(), false, OptionalLong.of(scanItem.getSize()),
                OptionalLong.of(scanItem.getLastModified()), selection, null);
    }

    @Override
    public void visit(ScanItemLink scanItemLink) {
        ItemSelection selection = selectionModel.getSelectionState(new SelectionItem(scanItemLink.getPath(),
                scanItemLink.getLastModified())).orElse(null);

        // Differs from a plain item only in the true flag and an empty size, while the time is
        // kept.
        leaf = new LeafItem(scanItemLink.getName(), true, OptionalLong.empty(),
                OptionalLong.of(scanItemLink.getLastModified()), selection, null);
    }

    @Override
    public void visit(ScanNode scanNode) {
        NodeSelection selection = selectionModel.getSelectionState(new SelectionNode(scanNode.getPath())).orElse(null);

        leaf = new LeafNode(scanNode.getName(), LeafNode.Variant.NORMAL, OptionalLong.of(scanNode.getLastModified()),
                selection, null);
    }

    @Override
    public void visit(ScanNodeLink scanNodeLink) {
        TreePath path = scanNodeLink.getPath();
        NodeSelection selection = selectionModel.getSelectionState(new SelectionNode(path)).orElse(null);

        // MOUNT only if the path is a known mount node and its volume is not already a volume
        // above it; otherwise the link is a plain LINK.
        if (mountNodes.contains(path) && newMountPoint(path)) {
            // Mount node
            leaf = new LeafNode(scanNodeLink.getName(), LeafNode.Variant.MOUNT,
                OptionalLong.of(scanNodeLink.getLastModified()), selection, null);
        } else {
            // Regular link
            leaf = new LeafNode(scanNodeLink.getName(), LeafNode.Variant.LINK,
                OptionalLong.of(scanNodeLink.getLastModified()), selection, null);
        }
    }

    /**
     * @param path path of a node link.
     * @return true if current path is a mount point that wasn't encountered previously when traversing upward
     */
    private boolean newMountPoint(TreePath path) {
        // Example: for link /a/b/c, parent /a/b decomposes to volume V1 mounted at /a. Then the
        // parent / decomposes to V0, and the set is {V1, V0}. If /a/b/c itself lies in V1, the
        // link is not a new mount point.
        Set<String> mountVolumes = new HashSet<>();
        collectVolumes(path, mountVolumes);

        Optional<DecomposedTreePath> decomposedTreePath = decomposer.find(path);

        // A path that cannot be decomposed, or whose volume is not among the volumes of its ancestors,
        // is a new mount point
        return !decomposedTreePath.isPresent() ||
                !mountVolumes.contains(decomposedTreePath.get().getVolume().getName());
    }

    /**
     * Recursion stops at a path with no parent, or at a parent the decomposer cannot place.
     */
    private void collectVolumes(TreePath path, Set<String> mountVolumes) {
        java.util.Optional<TreePath> parent = path.getParent();
        if (parent.isPresent()) {
            decomposer.find(parent.get()).ifPresent(decomposePath -> findVolume(mountVolumes, decomposePath));
        }
    }

    private void findVolume(Set<String> mountVolumes, DecomposedTreePath decomposedTreePath) {
        mountVolumes.add(decomposedTreePath.getVolume().getName());
        // Continues from the volume's mount point, so each step climbs a whole volume rather than
        // one directory.
        collectVolumes(decomposedTreePath.getMountPoint(), mountVolumes);
    }

    @Override
    public void visit(ScanError scanError) {
        // Errors are only logged, and this visit sets no leaf.
        LOGGER.error(strRes.getString("skipping.conversion.of.error.0"), scanError);
    }

    /**
     * Listing and node-end markers carry nothing to convert.
     */
    @Override
    public void visit(ScanNodeListingStart listingStart) {
        // nothing to do
    }

    @Override
    public void visit(ScanNodeListingEnd listingEnd) {
        // nothing to do
    }

    @Override
    public void visit(ScanNodeEnd nodeEnd) {
        // nothing to do
    }
}
