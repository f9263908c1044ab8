/*
 * Recreates the metadata of backed-up items and nodes at the output mount, then writes their extra
 * data. An item is created as soon as it is visited. A node is held back: its node entry and its
 * listing start marker are stored by path, and only the node end marker for that path creates the
 * node. The node gets the node entry's last-modified time and the start marker's extra map. So for
 * each node, both entries must be visited before its end marker. Failures while writing extra data
 * become warnings, except interruptions, which abort the restore.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.EntryOutput;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RestoreMetaVisitor implements IndexEntryVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreMetaVisitor.class);

    private final MountOutput mountOutput;
    private final RestoreAccumulator statistics;
    private final StringResource strRes;
    private final boolean restoreExtra;

    /**
     * Nodes waiting for their end marker, keyed by path; each is removed when that marker arrives,
     * so the map holds only open nodes.
     */
    private final Map<TreePath, IndexNodeCommonEntry> nodes = Maps.newHashMap();
    /**
     * Listing start markers waiting for the node end marker; the extra map passed to createNode
     * comes from here, not from the node entry.
     */
    private final Map<TreePath, IndexNodeListingStartMarkerEntry> nodeMarkers = Maps.newHashMap();

    public RestoreMetaVisitor(MountOutput mountOutput, RestoreAccumulator accumulator, StringResource strRes, boolean restoreExtra) {
        this.mountOutput = mountOutput;
        this.statistics = accumulator;
        this.strRes = strRes;
        this.restoreExtra = restoreExtra;
    }

    @Override
    public void visit(IndexItemCommonEntry item) {
        TreePath itemPath = item.getPath();

        // The size passed on is the thumbprint's size, and the restoreExtra flag travels with the
        // item's own extra map.
        ItemOutput itemOutput = mountOutput.createItem(itemPath, item.getThumbprint().getSize(), item.getDataFormat(), item.getLastModified(),
                item.getExtra(), restoreExtra);

        restoreExtra(itemOutput, itemPath);
    }

    @Override
    public void visit(IndexLinkCommonEntry entry) {
        // Links have no handling in this visitor; any link entry visited throws.
        throw new IllegalStateException("unsupported operation");
    }

    @Override
    public void visit(IndexNodeCommonEntry node) {
        nodes.put(node.getPath(), node);
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        nodeMarkers.put(entry.getPath(), entry);
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {

    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        // If no start marker was stored for this path, remove returns null and this line throws a
        // NullPointerException.
        ExtraMap extraMap = nodeMarkers.remove(entry.getPath()).getExtra();

        IndexNodeCommonEntry node = nodes.remove(entry.getPath());
        TreePath nodePath = node.getPath();

        NodeOutput nodeOutput = mountOutput.createNode(nodePath, nodePath, node.getLastModified(), extraMap,
                restoreExtra);

        restoreExtra(nodeOutput, nodePath);
    }

    private void restoreExtra(EntryOutput entry, TreePath path) {
        try {
            entry.writeExtra();
        } catch (InterruptedIOException ex) {
            // InterruptedIOException extends IOException, so it must be caught first; it is
            // rethrown unchecked to stop the restore instead of being counted as a warning.
            throw new PayloadInterruptedException(ex);
        } catch (IOException e) {
            // Any other I/O failure adds one warning and logs the path joined with the platform
            // separator, and the restore goes on.
            statistics.getExecution().addWarning();

            LOGGER.warn(strRes.getString("restore.extra.data.failed"),
                    path.getFullPath(Joiner.on(File.separatorChar)),
                    e.getMessage(), e);
        }
    }

}
