/*
 * Runs an analysis over the subtree at one mount point, feeding scan entries to an analyzer that
 * writes into a shared accumulator. execute locates the mount point as a container, wraps it in a
 * single-entry input and walks each container entry with a tree walker, whose iteration drives the
 * analyzer. The accumulator is started before the walk and stopped after it, even when the walk
 * fails, and an IOException is recorded as a scan error instead of being thrown.
 */
package com.jalvelio.analysis;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.disk.NodePathNotFoundException;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalker;
import com.jalvelio.indexio.IndexConventions;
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
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MountPointInclusionRootAnalysisCalculation implements MountPointCalculation<AnalysisMountResult, AnalysisMountResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MountPointInclusionRootAnalysisCalculation.class);
    private final StringResource strRes;
    private final TreePath mountPoint;
    private final TreeEntrySystem treeEntrySystem;
    private final BooleanScanEntryVisitor analizer;
    private final AnalysisAccumulator accumulator;
    private final CancellationToken cancellationToken;

    MountPointInclusionRootAnalysisCalculation(StringResource strRes,
                                               TreePath mountPoint,
                                               TreeEntrySystem treeEntrySystem,
                                               AnalysisAccumulator accumulator,
                                               CancellationToken cancellationToken) {
        this.strRes = strRes;
        this.mountPoint = mountPoint;
        this.treeEntrySystem = treeEntrySystem;
        this.analizer = new AnalysisScanEntryVisitorAdapter(accumulator);
        this.accumulator = accumulator;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public AnalysisAccumulator getAccumulator() {
        return accumulator;
    }

    /**
     * Only a container entry can be walked; any other kind of entry at the path ends in
     * NodePathNotFoundException.
     */
    private ContainerInput createNodeInput(TreePath nodePath) throws IOException {
        ScanEntry entry = treeEntrySystem.locate(nodePath);
        if (entry instanceof ScanContainerEntry) {
            return new SingleContainerEntryContainerInput((ScanContainerEntry) entry);
        } else {
            throw new NodePathNotFoundException(nodePath);
        }
    }

    @Override
    public void execute() {
        accumulator.start();
        // Only when the mount point is the index root is each top-level entry also passed straight
        // to the analyzer through CountEntryVisitor before its subtree is walked.
        boolean includeNodeInSize = IndexConventions.isRootNode(mountPoint);
        String mountPointFullPath = mountPoint.getFullPath(Joiner.on(File.separatorChar));
        // The thread scope encloses the inner try, so it closes only after the finally block has
        // logged completion and stopped the accumulator.
        try (NamedThreadScope ns = new NamedThreadScope("Analysis Mount Point " + mountPointFullPath)) {
            LOGGER.info(strRes.getString("analysis.started.for.0"), mountPointFullPath);
            try (ContainerInput input = createNodeInput(mountPoint)) {
                ScanEntry entry;
                while ((entry = input.readEntry()) != null) {
                    // Cancellation is checked before each top-level entry; breaking still runs the
                    // finally block, so the accumulator is stopped.
                    if (cancellationToken.isCancelled()) {
                        break;
                    }
                    if (includeNodeInSize)
                        entry.accept(new CountEntryVisitor());
                    if (entry instanceof ScanContainerEntry) {
                        TreeWalker walker = new TreeWalker(treeEntrySystem, (ScanContainerEntry) entry, analizer, strRes, false);
                        // iterating the walker feeds every entry to the analyzer
                        for (ScanEntry ignored : walker) {
                            // This break leaves only the current walk; the outer loop then sees
                            // the same cancelled token and stops as well.
                            if (cancellationToken.isCancelled()) {
                                break;
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                // A failure to locate or read the mount point is stored as a scan error for the
                // mount point path, so execute returns normally.
                ScanError err = ScanError.forException(mountPoint, ex);
                accumulator.addError(err);
            } finally {
                LOGGER.info(strRes.getString("analysis.completed.for.0"), mountPointFullPath);
                accumulator.stop();
            }
        }
    }

    /**
     * Forwards item, node, link and error entries to the analyzer. Listing and node-end markers
     * are rejected with IllegalStateException, which the IOException handler does not catch, so it
     * propagates after the finally block stops the accumulator.
     */
    private class CountEntryVisitor implements ScanEntryVisitor {

        @Override
        public void visit(ScanError entry) {
            entry.accept(analizer);
        }

        @Override
        public void visit(ScanItem entry) {
            entry.accept(analizer);
        }

        @Override
        public void visit(ScanItemLink entry) {
            entry.accept(analizer);
        }

        @Override
        public void visit(ScanNode entry) {
            entry.accept(analizer);
        }

        @Override
        public void visit(ScanNodeLink entry) {
            entry.accept(analizer);
        }

        @Override
        public void visit(ScanNodeListingStart listingStart) {
            throw new IllegalStateException("listing start");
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
