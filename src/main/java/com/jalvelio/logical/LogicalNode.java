/*
 * Resolves scan entries for a logical path by passing lookups and container traversal to a
 * TreeEntrySystem. When the lookup has consumed the whole path, a shared visitor checks the kind
 * of the entry found. Nodes, node links and errors are accepted. Items and item links make the
 * lookup fail with NodePathNotFoundException. Listing start, listing end and node end markers
 * raise IllegalStateException, as a located entry is not expected to be one.
 */
package com.jalvelio.logical;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.NodePathNotFoundException;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

import java.io.IOException;

class LogicalNode extends LogicalEntry {
    /**
     * Decides whether a located entry may stand as the final path element; it keeps no state, so
     * one static instance serves every node.
     */
    private static final BooleanScanEntryVisitor SHOULD_RETURN_ENTRY = new BooleanScanEntryVisitor() {
        @Override
        public boolean visit(ScanItem item) {
            return false;
        }

        @Override
        public boolean visit(ScanItemLink itemLink) {
            return false;
        }

        @Override
        public boolean visit(ScanNode node) {
            return true;
        }

        @Override
        public boolean visit(ScanNodeLink nodeLink) {
            return true;
        }

        @Override
        public boolean visit(ScanError error) {
            return true;
        }

        @Override
        public boolean visit(ScanNodeListingStart nodeListingStart) {
            throw new IllegalStateException("unexpected listing start");
        }

        @Override
        public boolean visit(ScanNodeListingEnd nodeListingEnd) {
            throw new IllegalStateException("unexpected listing end");
        }

        @Override
        public boolean visit(ScanNodeEnd nodeEnd) {
            throw new IllegalStateException("unexpected node end");
        }
    };
    private final TreeEntrySystem entrySystem;

    LogicalNode(TreeEntrySystem entrySystem, TreePath path) {
        super(path);
        this.entrySystem = entrySystem;
    }

    @Override
    ScanEntry locate(int pathPosition, TreePath path) throws IOException {
        ScanEntry result = entrySystem.locate(path);
        // Only the final position is checked: for a three-element path, just pathPosition 3
        // applies the visitor, and earlier positions return the entry whatever its kind.
        if (pathPosition == path.getElementCount()) {
            if (!result.accept(SHOULD_RETURN_ENTRY)) {
                throw new NodePathNotFoundException(path);
            }
        }
        return result;
    }

    @Override
    ContainerInput traverse(int pathPosition, ScanContainerEntry container) throws IOException {
        // pathPosition plays no part here; the result depends only on the container.
        return entrySystem.traverse(container);
    }
}
