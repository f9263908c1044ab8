/*
 * Runs an analysis scan by filling in the hooks of AbstractScanCalculator: it prepares VSS for a
 * COPY backup, builds the selection model the scan walks, and for each mount point creates an
 * AnalysisAccumulator that a MountPointInclusionRootAnalysisCalculation feeds. Two selection
 * models are in play. getScanSelectionModel stores the configuration's model in
 * computedSelectionModel, where it is used to classify items, but returns a separate model that
 * keeps one mount point per volume. getScanSelectionModel must therefore run before
 * createMountPointAccumulator. createVssSet opens a second VSS client for file shares, and
 * releaseVss closes it.
 */
package com.jalvelio.analysis;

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

public class AnalysisCalculator
        extends AbstractScanCalculator<AnalysisMountResult, AnalysisMountResult, AnalysisAccumulator, VssBackupSet> {

    private final AnalysisScanConfiguration configuration;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final VssUtils vssUtils;
    /**
     * Reference time handed to every accumulator for its item age histogram.
     */
    private final long taskDateInMillis;
    /**
     * Second VSS client, opened in createVssSet and closed in releaseVss, apart from the client
     * passed into the hooks.
     */
    private VssClient fileShareClient;
    /**
     * Set by getScanSelectionModel and read by createMountPointAccumulator; it is null until then.
     */
    private ScanSelectionModel computedSelectionModel;

    public AnalysisCalculator(StorageSystem storageSystem,
                              AnalysisScanConfiguration configuration,
                              Function<SelectionModel, VolumeCheck> volumeChecksFunction,
                              CancellationToken cancellationToken, StringResource strRes, ScanExecutorServiceFactory executorServiceFactory,
                              ScanCompletionServiceFactory<AnalysisMountResult, AnalysisMountResult> completionServiceFactory, VssUtils vssUtils,
                              long taskDateInMillis) {
        super("Analysis", storageSystem, volumeChecksFunction, cancellationToken, strRes, executorServiceFactory,
                completionServiceFactory);
        this.configuration = configuration;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.vssUtils = vssUtils;
        this.taskDateInMillis = taskDateInMillis;
    }

    @Override
    protected VssClient createVss() {
        return configuration.createVssClient();
    }

    @Override
    protected void initializeVss(VssClient vssClient, IssueHandler issueHandler)
            throws CalculationExecutionException, InterruptedException {

        UUID[] writers = configuration.getSelectedWriterClassIds();
        // The third spec argument is true only when at least one writer class id is configured.
        vssClient.initializeForBackup(cancellationToken,
                new VssBackupSpec(VssBackupType.COPY, configuration.enableBackupBootableSystemState(),
                        writers.length > 0, writers));
        // Writer features are configured only after initializeForBackup has run on the same
        // client.
        ScanCalculationSupport.run(() -> configuration.configureVssWriterFeatures(vssClient));
    }

    @Override
    protected ScanSelectionModel getScanSelectionModel(VssClient vssClient,
                                                       Iterable<Volume> volumes,
                                                       IssueHandler issueHandler,
                                                       CancellationToken cancellationToken) throws CalculationExecutionException, InterruptedException {

        // This model is stored for the accumulators rather than returned, so items are classified
        // against the configuration's rules while the walk follows the model built below.
        this.computedSelectionModel = configuration.getScanSelectionModel(vssClient, volumes, issueHandler, cancellationToken);

        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

        for (Volume volume : volumes) {

            // Copied into a mutable list because removeIf below changes it.
            List<TreePath> paths = Lists.newArrayList(volume.getMountPoints());
            // Mount points whose root name is a special path are dropped, and a volume left with
            // none gets no rule.
            paths.removeIf(path -> SpecialPath.isSpecialPath(path.getRoot().getName()));
            if (paths.isEmpty())
                continue;

            // Include the shortest mount point of the volume and exclude its other mount points
            TreePath path = paths.get(0);
            // The strict less-than keeps the earliest of equally short paths. With mount points of
            // 1 and 3 elements, the 1-element one is included and the 3-element one excluded, so
            // each volume is reached through one path.
            for (TreePath p : paths) {
                if (p.getElementCount() < path.getElementCount())
                    path = p;
            }
            editor.getLayerEditor(Authority.User).includeNode(path);
            for (TreePath p : paths)
                if (!p.equals(path))
                    editor.getLayerEditor(Authority.User).excludeNode(p);
        }

        // The returned model holds only User-layer node rules, built from the mount points alone.
        return new ScanSelectionModel(editor.build());
    }


    @Override
    protected VssBackupSet createVssSet(VssClient vssClient, IssueHandler issueHandler)
            throws CalculationExecutionException, InterruptedException {

        // The file-share client uses its own backup spec, independent of the COPY spec set in
        // initializeVss.
        this.fileShareClient = configuration.createVssClient();
        this.fileShareClient.initializeForBackup(this.cancellationToken, VssBackupSpec.fileShareBackup());

        return this.fileShareClient.startBackupSet(
                Collections.emptyList(),
                VssComponentMessageResolver.empty()
        );
    }

    @Override
    protected void releaseVss(VssClient vssClient) {
        // Try-with-resources closes fileShareClient after the base release, even when that release
        // throws; if createVssSet never ran, the null resource is skipped.
        try (VssClient ignored = this.fileShareClient) {
            super.releaseVss(vssClient);
        }
    }

    @Override
    protected AnalysisAccumulator createMountPointAccumulator(Volume volume,
                                                              TreePath mountPoint,
                                                              ScanSelectionModel scanSelectionModel) {
        // The scanSelectionModel argument is ignored. The cast requires the configuration's model
        // to be a BasicSelectionModel, or a ClassCastException follows.
        return new AnalysisAccumulator(mountPoint, (BasicSelectionModel) computedSelectionModel.getSelectionModel(),
                this.taskDateInMillis);
    }

    @Override
    protected VssComponentCheck createComponentCheck(VssTreeModel vssTreeModel,
                                                     IssueHandler issueHandler) {
        // No per-item component checks are made for analysis.
        return VssComponentCheck.empty();
    }

    @Override
    protected MountPointCalculation<AnalysisMountResult, AnalysisMountResult> createMountPointCalculation(Volume volume,
                                                                                                          MountType mountType,
                                                                                                          Optional<TreePath> previousMountPoint,
                                                                                                          TreePath mountPoint,
                                                                                                          TreeEntrySystem entrySystem,
                                                                                                          ScanSelectionModel scanSelectionModel,
                                                                                                          VssComponentCheck itemChecks,
                                                                                                          AnalysisAccumulator accumulator,
                                                                                                          int numberOfMountPointCalculations,
                                                                                                          IndexCustomizer indexCustomizer) {
        // Only the mount point, entry system and accumulator reach the calculation; the selection
        // model, item checks and index customizer are not used.
        return new MountPointInclusionRootAnalysisCalculation(
                strRes,
                mountPoint,
                entrySystem,
                accumulator,
                cancellationToken
        );
    }

    @Override
    protected Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(VssBackupSet vssSet,
                                                                                         Volume volume,
                                                                                         TreePath mountPoint) {
        return this.vssUtils.createMountPointRedirectionFunction(vssSet, volume, mountPoint, strRes,
                Collections.emptySet(), Collections.emptySet());
    }

    @Override
    protected ScanSelectionModel finalizeScanSelectionModel(ScanSelectionModel inputModel)
            throws CalculationExecutionException, InterruptedException {
        // The selection model is used as built, with no finishing step.
        return inputModel;
    }

}
