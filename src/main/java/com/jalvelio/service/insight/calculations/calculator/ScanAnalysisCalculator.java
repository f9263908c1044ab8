/*
 * Runs the walk for a scan analysis by filling in the hooks of AbstractScanCalculator. VSS is
 * initialised for a copy backup with the configured writers. The snapshot set comes from a second
 * client started for a file share backup, which releaseVss closes. getScanSelectionModel returns a
 * walk model of one mount point per volume and stores the configured selection, which every
 * mount's accumulator counts against. It must therefore run before createMountPointAccumulator.
 * Each mount's walk is delegated to a calculation from the stage manager factory.
 */
package com.jalvelio.service.insight.calculations.calculator;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.ScanCalculationSupport;
import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.layout.MountType;
import com.jalvelio.scan.AbstractScanCalculator;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.insight.calculations.InsightScanAnalysisAccumulator;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;
import com.jalvelio.service.insight.calculations.ScanAnalysisScanConfiguration;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssBackupType;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssUtils;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The scan of a scan analysis, as the older analysis scan runs it: from a copy-type VSS backup,
 * each volume walked once from its shortest mount point, counted against the configured selection.
 */
class ScanAnalysisCalculator
        extends AbstractScanCalculator<ScanAnalysisMountResult, ScanAnalysisMountResult, InsightScanAnalysisAccumulator, VssBackupSet> {

    private final ScanAnalysisScanConfiguration configuration;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final VssUtils vssUtils;
    /**
     * Second client, set by createVssSet and closed in releaseVss; null if no set was created.
     */
    private VssClient fileShareClient;
    /**
     * Set by getScanSelectionModel and read by every accumulator; null before that call.
     */
    private ScanSelectionModel computedSelectionModel;

    ScanAnalysisCalculator(StorageSystem storageSystem, ScanAnalysisScanConfiguration configuration,
                           Function<SelectionModel, VolumeCheck> volumeChecksFunction, CancellationToken cancellationToken,
                           StringResource strRes, ScanExecutorServiceFactory executorServiceFactory,
                           ScanCompletionServiceFactory<ScanAnalysisMountResult, ScanAnalysisMountResult> completionServiceFactory,
                           VssUtils vssUtils) {
        super("ScanAnalysis", storageSystem, volumeChecksFunction, cancellationToken, strRes, executorServiceFactory,
                completionServiceFactory);
        this.configuration = configuration;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.vssUtils = vssUtils;
    }

    @Override
    protected VssClient createVss() {
        return configuration.createVssClient();
    }

    @Override
    protected void initializeVss(VssClient vssClient, IssueHandler issueHandler)
            throws CalculationExecutionException, InterruptedException {
        UUID[] writers = configuration.getWriterClassIds();
        // The third flag is true only when at least one writer class id is configured;
        // getWriterClassIds has already removed duplicates.
        vssClient.initializeForBackup(cancellationToken, new VssBackupSpec(VssBackupType.COPY,
                configuration.enableBackupBootableSystemState(), writers.length > 0, writers));
        // configureVssWriterFeatures may throw IOException and runs through
        // ScanCalculationSupport.run, after initializeForBackup, so the writer model is read from
        // an initialised client.
        ScanCalculationSupport.run(() -> configuration.configureVssWriterFeatures(vssClient));
    }

    @Override
    protected ScanSelectionModel getScanSelectionModel(VssClient vssClient, Iterable<Volume> volumes, IssueHandler issueHandler,
                                                       CancellationToken cancellationToken)
            throws CalculationExecutionException, InterruptedException {
        // Counting uses the configured selection; the walk uses a model of one mount point per
        // volume, limited to the volumes the scan was asked for.
        this.computedSelectionModel = configuration.getScanSelectionModel(vssClient, volumes, issueHandler, cancellationToken);
        // Empty means no limit: every volume with a usable mount point is walked.
        List<TreePath> discovered = configuration.getDiscoveredMounts();
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        for (Volume volume : volumes) {
            List<TreePath> paths = Lists.newArrayList(volume.getMountPoints());
            // Special paths are judged by the name of their root; a volume left with none is
            // skipped.
            paths.removeIf(path -> SpecialPath.isSpecialPath(path.getRoot().getName()));
            // A volume is kept if any of its mount points was requested, even when the one walked
            // below is not.
            if (paths.isEmpty() || (!discovered.isEmpty() && paths.stream().noneMatch(discovered::contains))) {
                continue;
            }
            // The shortest path by element count wins, and the strict < keeps the first on ties;
            // element counts 3, 1, 1 pick the second path.
            TreePath path = paths.get(0);
            for (TreePath p : paths) {
                if (p.getElementCount() < path.getElementCount()) {
                    path = p;
                }
            }
            editor.getLayerEditor(Authority.User).includeNode(path);
            for (TreePath p : paths) {
                if (!p.equals(path)) {
                    // Excluding the other mount points keeps the walk from entering the volume a
                    // second time through them.
                    editor.getLayerEditor(Authority.User).excludeNode(p);
                }
            }
        }
        // The walk model holds only these User-layer nodes, apart from the configured selection
        // used for counting.
        return new ScanSelectionModel(editor.build());
    }

    @Override
    protected VssBackupSet createVssSet(VssClient vssClient, IssueHandler issueHandler)
            throws CalculationExecutionException, InterruptedException {
        this.fileShareClient = configuration.createVssClient();
        // The snapshot set comes from this file share client, not from the client passed in.
        this.fileShareClient.initializeForBackup(cancellationToken, VssBackupSpec.fileShareBackup());
        return this.fileShareClient.startBackupSet(Collections.emptyList(), VssComponentMessageResolver.empty());
    }

    @Override
    protected void releaseVss(VssClient vssClient) {
        // Try-with-resources closes fileShareClient after the superclass release, even if that
        // release throws; a null client is not closed.
        try (VssClient ignored = this.fileShareClient) {
            super.releaseVss(vssClient);
        }
    }

    @Override
    protected InsightScanAnalysisAccumulator createMountPointAccumulator(Volume volume, TreePath mountPoint,
                                                                         ScanSelectionModel scanSelectionModel) {
        // Counting uses the configured selection, not the walk model passed in; that selection
        // must be a BasicSelectionModel or the cast throws.
        return new InsightScanAnalysisAccumulator(mountPoint, (BasicSelectionModel) computedSelectionModel.getSelectionModel());
    }

    @Override
    protected VssComponentCheck createComponentCheck(VssTreeModel vssTreeModel, IssueHandler issueHandler) {
        // No component checks are made for an analysis.
        return VssComponentCheck.empty();
    }

    @Override
    protected MountPointCalculation<ScanAnalysisMountResult, ScanAnalysisMountResult> createMountPointCalculation(
            Volume volume, MountType mountType, Optional<TreePath> previousMountPoint, TreePath mountPoint,
            TreeEntrySystem entrySystem, ScanSelectionModel scanSelectionModel, VssComponentCheck itemChecks,
            InsightScanAnalysisAccumulator accumulator, int numberOfMountPointCalculations, IndexCustomizer indexCustomizer) {
        // Only the mount point, entry system, accumulator and token reach the stage manager; the
        // other arguments are not passed on.
        return configuration.getStageManagerFactory().create(mountPoint, entrySystem, accumulator, cancellationToken);
    }

    @Override
    protected Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(VssBackupSet vssSet, Volume volume,
                                                                                         TreePath mountPoint) {
        // Empty sets are passed for both trailing arguments.
        return vssUtils.createMountPointRedirectionFunction(vssSet, volume, mountPoint, strRes,
                Collections.emptySet(), Collections.emptySet());
    }

    @Override
    protected ScanSelectionModel finalizeScanSelectionModel(ScanSelectionModel inputModel) {
        // The walk model is used as built.
        return inputModel;
    }
}
