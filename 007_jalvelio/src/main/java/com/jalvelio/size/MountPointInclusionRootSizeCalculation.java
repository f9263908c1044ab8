/*
 * Computes the size of what a selection includes under one mount point and adds the counts to a
 * SizeAccumulator. execute() connects through a network connection manager, reads the direct
 * entries of the mount point's container, and drops entries the selection filter rejects. It
 * counts the entry itself only when the mount point is a root node, and walks each accepted
 * container with a tree walker that is given the size-counting filter. An IOException from
 * connecting, locating, reading or closing is recorded as one ScanError for the mount point rather
 * than thrown. Cancellation is checked between top-level entries and between walked entries.
 */
package com.jalvelio.size;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.NodePathNotFoundException;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalker;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.indexio.IndexConventions;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;

public class MountPointInclusionRootSizeCalculation implements MountPointCalculation<SizeProgress, SizeResult> {

    private final TreePath mountPoint;
    private final TreeEntrySystem treeEntrySystem;
    private final BooleanScanEntryVisitor filter;
    /**
     * Wraps the selection filter together with the accumulator; both the tree walker and
     * CountEntryVisitor send entries through it.
     */
    private final BooleanScanEntryVisitor sizeCountingFilter;
    private final SizeAccumulator accumulator;
    private final CancellationToken cancellationToken;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
    private final TreeWalkerFactory treeWalkerFactory;

    /**
     * Builds the filter from the selection model, handing it the settings'
     * logMissingProfiledInclusions as a method reference.
     */
    public MountPointInclusionRootSizeCalculation(final TreeWalkerFactory treeWalkerFactory, final TreePath mountPoint, final TreeEntrySystem treeEntrySystem,
            final SelectionModel selectionModel, final SizeAccumulator accumulator, final CancellationToken cancellationToken,
            final NetworkConnectionManagerFactory networkConnectionManagerFactory, final BackupEntryScanSettings backupEntryScanSettings) {
        this(treeWalkerFactory, mountPoint, treeEntrySystem,
                new SelectionModelScanEntryFilter(selectionModel, backupEntryScanSettings::logMissingProfiledInclusions), accumulator,
                cancellationToken, networkConnectionManagerFactory);
    }

    /**
     * Takes an already built filter; the size-counting visitor is derived from it here, so both
     * always share the same filter.
     */
    MountPointInclusionRootSizeCalculation(final TreeWalkerFactory treeWalkerFactory, final TreePath mountPoint,
            final TreeEntrySystem treeEntrySystem,
            final SelectionModelScanEntryFilter filter, final SizeAccumulator accumulator, final CancellationToken cancellationToken,
            final NetworkConnectionManagerFactory networkConnectionManagerFactory) {
        this.mountPoint = mountPoint;
        this.treeEntrySystem = treeEntrySystem;
        this.filter = filter;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
        this.sizeCountingFilter = new SizeCountingScanEntryVisitor(filter, accumulator);
        this.accumulator = accumulator;
        this.cancellationToken = cancellationToken;
        this.treeWalkerFactory = treeWalkerFactory;
    }

    @Override
    public String getName() {
        return String.format("%s size", mountPoint.getDisplayName());
    }

    @Override
    public SizeAccumulator getAccumulator() {
        return accumulator;
    }

    /**
     * A located entry that is not a container, including null since instanceof fails on null, is
     * reported as a missing node path.
     */
    private ContainerInput createNodeInput(final TreePath nodePath) throws IOException {

        final ScanEntry entry = treeEntrySystem.locate(nodePath);

        if (entry instanceof ScanContainerEntry) {

            return new SingleContainerEntryContainerInput((ScanContainerEntry) entry);

        }
        else {

            throw new NodePathNotFoundException(nodePath);

        }
    }

    @Override
    public void execute() {
        // Only for a root mount point are the top-level entries themselves counted; otherwise an
        // accepted non-container entry at the top is neither counted nor walked.
        final boolean includeNodeInSize = IndexConventions.isRootNode(mountPoint);
        final String mountPointFullPath = mountPoint.getFullPath(Joiner.on(File.separatorChar));

        try (NamedThreadScope scope = new NamedThreadScope("Size Mount Point " + mountPointFullPath);
                NetworkConnectionManager connectionManager = networkConnectionManagerFactory.create(false)) {

            connectionManager.connect(mountPoint);

            try (final ContainerInput input = createNodeInput(mountPoint)) {

                ScanEntry entry;
                // Stops at the end of input (null) or on cancellation; the token is checked after
                // reading, so the entry just read is dropped when cancelled.
                while ((entry = input.readEntry()) != null && !cancellationToken.isCancelled()) {
                    // Rejected entries are skipped entirely, so neither they nor their contents
                    // reach the accumulator.
                    if (!entry.accept(this.filter)) {
                        continue;
                    }

                    if (includeNodeInSize) {
                        entry.accept(new CountEntryVisitor());
                    }

                    if (entry instanceof ScanContainerEntry) {
                        walkContainerEntries((ScanContainerEntry) entry);
                    }

                }
            }

        }
        catch (final IOException ex) {

            skipVolume(ex);

        }
    }

    private void walkContainerEntries(final ScanContainerEntry entry) {
        final TreeWalker walker = this.treeWalkerFactory
                .create(entry, this.treeEntrySystem, this.cancellationToken, this.sizeCountingFilter, false);

        // Iterating drives the walk and the counting done by the walker's visitor; the loop body
        // only adds a cancellation check between entries.
        for (final ScanEntry ignored : walker) {

            if (cancellationToken.isCancelled()) {
                break;
            }

        }
    }

    /**
     * The whole mount point becomes a single error; counts already added before the failure stay
     * in the accumulator.
     */
    private void skipVolume(final Exception ex) {

        final ScanError error = ScanError.forException(this.mountPoint, ex);
        this.accumulator.addError(error);
    }

    /**
     * Sends each real entry kind back through sizeCountingFilter so the mount point's own entries
     * get counted; the three structural marker kinds throw IllegalStateException.
     */
    private class CountEntryVisitor implements ScanEntryVisitor {

        @Override
        public void visit(final ScanError entry) {
            entry.accept(sizeCountingFilter);
        }

        @Override
        public void visit(final ScanItem entry) {
            entry.accept(sizeCountingFilter);
        }

        @Override
        public void visit(final ScanNode entry) {
            entry.accept(sizeCountingFilter);
        }

        @Override
        public void visit(final ScanNodeLink entry) {

            // count node links too
            entry.accept(sizeCountingFilter);
        }

        @Override
        public void visit(final ScanNodeListingStart listingStart) {
            throw new IllegalStateException("listing start"); //should never be encountered
        }

        @Override
        public void visit(final ScanNodeListingEnd listingEnd) {
            throw new IllegalStateException("listing end"); //should never be encountered
        }

        @Override
        public void visit(final ScanNodeEnd nodeEnd) {
            throw new IllegalStateException("node end"); //should never be encountered
        }
    }

}
