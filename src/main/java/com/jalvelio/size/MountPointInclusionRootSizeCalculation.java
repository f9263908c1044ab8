/*
 * Computes size statistics for one mount point. execute opens a network connection for the mount
 * point, locates the mount point as a container and reads its direct children. Each child that
 * passes the selection filter is walked by a TreeWalker given sizeCountingFilter, a
 * SizeCountingScanEntryVisitor built from that filter and the shared SizeAccumulator. The walk
 * loop itself only polls cancellation, so anything the walk adds comes through that filter.
 * IOExceptions from connecting, locating or reading are recorded in the accumulator as one error
 * at the mount point instead of being thrown.
 */
package com.jalvelio.size;

import com.jalvelio.analysis.SingleContainerEntryContainerInput;
import com.jalvelio.MountPointCalculation;
import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.disk.NodePathNotFoundException;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalker;
import com.jalvelio.indexio.IndexConventions;
import com.jalvelio.network.NetworkConnectionService;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;

class MountPointInclusionRootSizeCalculation implements MountPointCalculation<SizeProgress, SizeResult> {
    
    private final TreePath mountPoint;
    private final TreeEntrySystem treeEntrySystem;
    private final BooleanScanEntryVisitor filter;
    private final BooleanScanEntryVisitor sizeCountingFilter;
    private final SizeAccumulator accumulator;
    private final StringResource strRes;
    private final CancellationToken cancellationToken;
    private final NetworkCredentialsManager networkCredentialsManager;

    MountPointInclusionRootSizeCalculation(TreePath mountPoint, TreeEntrySystem treeEntrySystem, 
            SelectionModel selectionModel, SizeAccumulator accumulator, StringResource strRes,
            CancellationToken cancellationToken, NetworkCredentialsManager networkCredentialsManager) {
        // Wraps the selection model in the default selection filter.
        this(mountPoint, treeEntrySystem, new SelectionModelScanEntryFilter(selectionModel),
                accumulator, strRes, cancellationToken, networkCredentialsManager);
    }
    
    MountPointInclusionRootSizeCalculation(TreePath mountPoint, TreeEntrySystem treeEntrySystem, 
            SelectionModelScanEntryFilter filter, SizeAccumulator accumulator, StringResource strRes,
            CancellationToken cancellationToken, NetworkCredentialsManager networkCredentialsManager) {
        super();
        this.mountPoint = mountPoint;
        this.treeEntrySystem = treeEntrySystem;
        this.filter = filter;
        this.strRes = strRes;
        this.networkCredentialsManager = networkCredentialsManager;
        // The same counting visitor is used by the TreeWalker and by CountEntryVisitor, so both
        // feed the one accumulator.
        sizeCountingFilter = new SizeCountingScanEntryVisitor(filter, accumulator);
        this.accumulator = accumulator;
        this.cancellationToken = cancellationToken;
    }
    
    @Override
    public SizeAccumulator getAccumulator() {
        return accumulator;
    }

    /**
     * Throws NodePathNotFoundException when the located entry is not a container, for example when
     * the path is an item.
     */
    private ContainerInput createNodeInput(TreePath nodePath) throws IOException {
        ScanEntry entry = treeEntrySystem.locate(nodePath);
        if(entry instanceof ScanContainerEntry) {
            return new SingleContainerEntryContainerInput((ScanContainerEntry)entry);
        } else {
            throw new NodePathNotFoundException(nodePath);
        }
    }

    @Override
    public void execute() {
        // try-with-resources with suppressed exceptions
        boolean includeNodeInSize = IndexConventions.isRootNode(mountPoint);
        // Closed when the scan ends, whether it completes or an exception is thrown.
        try(NetworkConnectionService networkConnectionService = new NetworkConnectionService(networkCredentialsManager, mountPoint)) {
            networkConnectionService.connect();
            String mountPointFullPath = mountPoint.getFullPath(Joiner.on(File.separatorChar));
            try(NamedThreadScope namedThreadScope = new NamedThreadScope("Size Mount Point " + mountPointFullPath)){
                try(ContainerInput input = createNodeInput(mountPoint);) {
                    ScanEntry entry;
                    // readEntry runs before the cancellation check, so after cancellation one more
                    // entry is read before the loop stops; a null entry ends the listing.
                    while((entry = input.readEntry()) != null && !cancellationToken.isCancelled()) {
                        if(entry.accept(filter)) {
                            if(includeNodeInSize) entry.accept(new CountEntryVisitor());
                            if(entry instanceof ScanContainerEntry) {
                                TreeWalker walker = new TreeWalker(treeEntrySystem, (ScanContainerEntry)entry, sizeCountingFilter, strRes, false);
                                // The loop variable is unused; iterating is what drives the walk.
                                for(ScanEntry walkedEntry : walker) {
                                    // This break leaves only the walk, and the outer while then
                                    // sees the cancellation and stops too.
                                    if(cancellationToken.isCancelled()) break;
                                }
                            }
                        }
                    }
                }
            } catch(IOException ex) {
                // Catches failures from locating or reading the mount point and from closing the
                // input or the thread scope.
                skipVolume(ex);
            }
        } catch(IOException ex) {
            // Catches failures from connecting and from closing the connection service.
            skipVolume(ex);
        }
    }

    private void skipVolume(IOException ex) {
        // The error is recorded against the mount point path, not against the entry that failed.
        ScanError error = ScanError.forException(mountPoint, ex);
        accumulator.addError(error);
    }

    /**
     * Forwards each concrete top-level entry to sizeCountingFilter. Listing-start, listing-end and
     * node-end markers throw IllegalStateException, because this visitor treats them as invalid
     * among the direct children.
     */
    private class CountEntryVisitor implements ScanEntryVisitor {
        @Override
        public void visit(ScanError entry) {
            entry.accept(sizeCountingFilter);
        }
        @Override
        public void visit(ScanItem entry) {
            entry.accept(sizeCountingFilter);
        }
        @Override
        public void visit(ScanItemLink entry) {
            entry.accept(sizeCountingFilter);
        }
        @Override
        public void visit(ScanNode entry) {
            entry.accept(sizeCountingFilter);
        }
        @Override
        public void visit(ScanNodeLink entry) {
            entry.accept(sizeCountingFilter);
        }
        @Override
        public void visit(ScanNodeListingStart listingStart) {
            throw new IllegalStateException(("listing start"));
        }
        @Override
        public void visit(ScanNodeListingEnd listingEnd) {
            throw new IllegalStateException("listing end");
        }
        @Override
        public void visit(ScanNodeEnd nodeEnd) {
            throw new IllegalStateException("node end");
        }
    }
}
