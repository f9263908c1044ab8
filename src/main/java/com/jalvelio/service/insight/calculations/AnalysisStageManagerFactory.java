/*
 * Each create call pairs one mount point with its accumulator and a visitor made by the injected
 * BiFunction. It returns a MountPointCalculation whose execute runs inside a NamedThreadScope
 * named after the path. Inside execute, the network connection manager is opened, the mount
 * connected, the root located and checked to be a container, and the tree walked. An IOException
 * at any of these steps is recorded on the accumulator as a ScanError for the mount instead of
 * propagating.
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.disk.NodePathNotFoundException;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.indexio.IndexConventions;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.scan.BooleanScanEntryVisitor;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the calculation of each mount point of a scan analysis: it connects the mount's network
 * share if it needs one, then walks the tree below the mount, feeding every entry to the visitor
 * made for the mount's accumulator.
 */
public class AnalysisStageManagerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisStageManagerFactory.class);

    private final StringResource strRes;
    private final StorageSystem storageSystem;
    private final TreeWalkerFactory treeWalkerFactory;
    /**
     * Given the accumulator and mount point, this makes the visitor that receives every entry of
     * that mount.
     */
    private final BiFunction<InsightScanAnalysisAccumulator, TreePath, ScanEntryVisitor> scanEntryVisitor;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;

    public AnalysisStageManagerFactory(StringResource strRes, StorageSystem storageSystem, TreeWalkerFactory treeWalkerFactory,
                                       BiFunction<InsightScanAnalysisAccumulator, TreePath, ScanEntryVisitor> scanEntryVisitor,
                                       NetworkConnectionManagerFactory networkConnectionManagerFactory) {
        // Each dependency is checked for null here, so a missing one fails at construction with a
        // NullPointerException naming it, not later during a scan.
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.storageSystem = Preconditions.checkNotNull(storageSystem, "storageSystem");
        this.treeWalkerFactory = Preconditions.checkNotNull(treeWalkerFactory, "treeWalkerFactory");
        this.scanEntryVisitor = Preconditions.checkNotNull(scanEntryVisitor, "scanEntryVisitor");
        this.networkConnectionManagerFactory = Preconditions.checkNotNull(networkConnectionManagerFactory, "networkConnectionManagerFactory");
    }

    public StorageSystem getStorageSystem() {
        return storageSystem;
    }

    public MountPointCalculation<ScanAnalysisMountResult, ScanAnalysisMountResult> create(
            TreePath mountPoint, TreeEntrySystem entrySystem, InsightScanAnalysisAccumulator accumulator,
            CancellationToken cancellationToken) {
        // The visitor is made once per calculation, at create time, and reused by execute.
        ScanEntryVisitor visitor = scanEntryVisitor.apply(accumulator, mountPoint);
        return new MountPointCalculation<>() {
            @Override
            public InsightScanAnalysisAccumulator getAccumulator() {
                return accumulator;
            }

            @Override
            public void execute() {
                String path = mountPoint.getDisplayName();
                // Both resources close in reverse order when execute leaves: first the
                // connections, then the thread name scope. create(false) is called for every
                // mount, local ones included.
                try (NamedThreadScope ns = new NamedThreadScope("Scan Analysis Mount Point " + path);
                     NetworkConnectionManager connections = networkConnectionManagerFactory.create(false)) {
                    LOGGER.info(strRes.getString("analysis.started.for.0"), path);
                    // The connection is made before locate so that a network mount is reachable
                    // when its root is looked up.
                    connections.connect(mountPoint.toJavaPath());
                    ScanEntry root = entrySystem.locate(mountPoint);
                    if (!(root instanceof ScanContainerEntry)) {
                        // A null result or a root that is not a container ends this mount with
                        // NodePathNotFoundException.
                        throw new NodePathNotFoundException(mountPoint);
                    }
                    // Only a root node counts the mount point entry itself.
                    if (IndexConventions.isRootNode(mountPoint)) {
                        // For a root node, the mount point entry reaches the visitor before any
                        // entry below it.
                        root.accept(visitor);
                    }
                    // The walk feeds every entry to the visitor through the filter; it ends early
                    // once the token is cancelled.
                    long walked = Iterators.size(treeWalkerFactory.create((ScanContainerEntry) root, entrySystem,
                            cancellationToken, new VisitingFilter(visitor), false).iterator());
                    // Iterators.size drains the walk, and draining is what drives the visitor; the
                    // count itself is only logged.
                    LOGGER.debug("{} entries walked below {}", walked, path);
                } catch (IOException ex) {
                    // The error is tied to the mount point path. Only IOException is caught here;
                    // any other exception leaves execute after the finally line has logged
                    // completion.
                    accumulator.addError(ScanError.forException(mountPoint, ex));
                } finally {
                    // Runs on success and on failure, including when opening either resource
                    // failed before the start line was logged.
                    LOGGER.info(strRes.getString("analysis.completed.for.0"), path);
                }
            }
        };
    }

    /**
     * Passes each entry to the visitor and lets the walk go into every node.
     */
    private static class VisitingFilter implements BooleanScanEntryVisitor {
        private final ScanEntryVisitor visitor;

        VisitingFilter(ScanEntryVisitor visitor) {
            this.visitor = visitor;
        }

        @Override
        public boolean visit(ScanItem item) {
            visitor.visit(item);
            return true;
        }

        @Override
        public boolean visit(ScanItemLink link) {
            visitor.visit(link);
            return true;
        }

        @Override
        public boolean visit(ScanNode scanNode) {
            visitor.visit(scanNode);
            return true;
        }

        @Override
        public boolean visit(ScanError scanError) {
            visitor.visit(scanError);
            return true;
        }

        @Override
        public boolean visit(ScanNodeLink link) {
            visitor.visit(link);
            return true;
        }

        @Override
        public boolean visit(ScanNodeListingStart start) {
            visitor.visit(start);
            return true;
        }

        @Override
        public boolean visit(ScanNodeListingEnd end) {
            visitor.visit(end);
            return true;
        }

        @Override
        public boolean visit(ScanNodeEnd end) {
            visitor.visit(end);
            return true;
        }
    }
}
