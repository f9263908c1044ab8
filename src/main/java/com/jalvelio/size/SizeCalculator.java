/*
 * Runs a size calculation by filling in the VSS, selection and per-mount-point hooks that
 * AbstractScanCalculator calls. VSS setup is delegated to SizeScanConfiguration. The main client
 * is prepared for a full backup of the selected writers. The backup set itself comes from a
 * second, file-share client, which is kept in fileShareClient and closed alongside the main one in
 * releaseVss. Each mount point gets its own SizeAccumulator and a
 * MountPointInclusionRootSizeCalculation that feeds it. Volume redirection and tree entry systems
 * come from VssUtils, which receives the same removedVolumes and missingVolumes sets on every
 * call.
 */
package com.jalvelio.size;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.ScanCalculationSupport;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.layout.MountType;
import com.jalvelio.scan.AbstractScanCalculator;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanErrorLogger;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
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
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Executes the size calculation using VSS.
 */
public class SizeCalculator
        extends AbstractScanCalculator<SizeProgress, SizeResult, SizeAccumulator, VssBackupSet> {

    /**
     * Passed unchanged to every SizeAccumulator created here; SizeResult.add takes a bound of the
     * same kind when merging largest-item lists.
     */
    private final int largestItemCount;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final SizeScanConfiguration configuration;
    /**
     * Second client created in createVssSet for the file-share backup set; it is null until then
     * and is closed by releaseVss.
     */
    private VssClient fileShareClient;
    /**
     * Shared across all volumes of this calculator and passed to both VssUtils calls, so both
     * calls work on the same sets; nothing here clears them.
     */
    private final Set<Volume> removedVolumes = Sets.newHashSet();
    private final Set<Volume> missingVolumes = Sets.newHashSet();
    private final VssUtils vssUtils;
    private final NetworkCredentialsManager networkCredentialsManager;

    public SizeCalculator(StorageSystem storageSystem, SizeScanConfiguration configuration,
            Function<SelectionModel, VolumeCheck> volumeChecksFunction, int largestItemCount,
            CancellationToken cancellationToken, StringResource strRes,
            ScanExecutorServiceFactory executorServiceFactory,
            ScanCompletionServiceFactory<SizeProgress, SizeResult> completionServiceFactory,
            VssUtils vssUtils,
            NetworkCredentialsManager networkCredentialsManager) {
        super("Size", storageSystem, volumeChecksFunction, cancellationToken, strRes,
                executorServiceFactory, completionServiceFactory);
        this.largestItemCount = largestItemCount;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.configuration = configuration;
        this.vssUtils = vssUtils;
        this.networkCredentialsManager = networkCredentialsManager;
    }

    @Override
    protected VssClient createVss() {
        return configuration.createVssClient();
    }

    @Override
    protected void initializeVss(VssClient vssClient, @SuppressWarnings("unused") IssueHandler issueHandler)
            throws CalculationExecutionException, InterruptedException {
        UUID[] writers = configuration.getSelectedWriterClassIds();
        // The third argument is true only when at least one writer class ID is selected; with no
        // selection it is false and the array is empty.
        vssClient.initializeForBackup(cancellationToken,
                new VssBackupSpec(VssBackupType.FULL, configuration.enableBackupBootableSystemState(), writers.length > 0, writers));
        
        // configureVssWriterFeatures can throw IOException, which this method does not declare, so
        // the call runs through ScanCalculationSupport.run; it also caches the live writer model
        // that getScanSelectionModel later reuses.
        ScanCalculationSupport.run(() -> {
            configuration.configureVssWriterFeatures(vssClient);
        });
    }

    @Override
    protected ScanSelectionModel getScanSelectionModel(VssClient vssClient,
            Iterable<Volume> volumes,
            IssueHandler issueHandler,
            CancellationToken cancellationToken) {
        return configuration.getScanSelectionModel(vssClient, volumes, issueHandler, cancellationToken);
    }

    @Override
    protected VssBackupSet createVssSet(VssClient vssClient, @SuppressWarnings("unused") IssueHandler issueHandler) {
        // The vssClient argument is not used here: the backup set is started on a separate client
        // initialized with the file-share backup spec, and that client is stored in a field so
        // releaseVss can close it.
        fileShareClient = configuration.createVssClient();
        fileShareClient.initializeForBackup(cancellationToken,
                VssBackupSpec.fileShareBackup());
        // The set is started with no components and an empty message resolver.
        return fileShareClient.startBackupSet(Collections.emptyList(), VssComponentMessageResolver.empty());
    }

    @Override
    protected void releaseVss(VssClient client) {
        @SuppressWarnings("resource")
        VssClient ignored = fileShareClient;
        // The try-with-resources closes fileShareClient after super.releaseVss has released the
        // main client, even if that call throws; if createVssSet never ran, the field is null and
        // Java skips closing it.
        try (VssClient ignored2 = ignored) {
            super.releaseVss(client);
        }
    }

    @Override
    protected VssComponentCheck createComponentCheck(@SuppressWarnings("unused") VssTreeModel vssTreeModel, @SuppressWarnings("unused") IssueHandler issueHandler) {
        // Size scans do no VSS component checking, and createMountPointCalculation here ignores
        // the check it is given.
        return VssComponentCheck.empty();
    }

    @Override
    protected ScanSelectionModel finalizeScanSelectionModel(ScanSelectionModel inputModel)
            throws CalculationExecutionException, InterruptedException {
        // The selection model from SizeScanConfiguration is used as is, with no further
        // adjustment.
        return inputModel;
    }

    @Override
    protected SizeAccumulator createMountPointAccumulator(@SuppressWarnings("unused") Volume volume,
            TreePath mountPoint,
            @SuppressWarnings("unused") ScanSelectionModel scanSelectionModel) {
        // Each accumulator gets its own error logger, built over a fresh, unedited selection model
        // rather than the scan's selection model.
        ScanErrorLogger errorLogger = new ScanErrorLogger(strRes, new BasicLayeredSelectionModelEditor().build());
        return new SizeAccumulator(mountPoint, largestItemCount, errorLogger);
    }

    @SuppressWarnings("resource")
    @Override
    protected MountPointInclusionRootSizeCalculation createMountPointCalculation(@SuppressWarnings("unused") Volume volume,
            @SuppressWarnings("unused") MountType mountType, @SuppressWarnings("unused") Optional<TreePath> previousMountPoint,
            TreePath mountPoint, TreeEntrySystem entrySystem,
            ScanSelectionModel scanSelectionModel,
            @SuppressWarnings("unused") VssComponentCheck vssComponentCheck,
            SizeAccumulator accumulator,
            @SuppressWarnings("unused") int numberOfMountPointCalculations,
            @SuppressWarnings("unused") IndexCustomizer indexCustomizer) {
        // Of the inputs, only the mount point, entry system, the selection model inside the scan
        // model and the accumulator vary per call; the string resource, cancellation token and
        // credentials manager are shared by the whole calculator.
        return new MountPointInclusionRootSizeCalculation(mountPoint, entrySystem,
                scanSelectionModel.getSelectionModel(), accumulator, strRes,
                cancellationToken, networkCredentialsManager);
    }

    @Override
    protected Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(VssBackupSet vssBackupSet, Volume volume,
            TreePath mount) {
        // Returns whatever VssUtils decides for this backup set, volume and mount, passing along
        // the string resource and the two shared volume sets.
        return vssUtils.createMountPointRedirectionFunction(vssBackupSet, volume,
                mount, strRes, removedVolumes, missingVolumes);
    }

    @Override
    protected TreeEntrySystem getVolumeTreeEntrySystem(VssBackupSet vssBackupSet,
            Volume volume, TreePath mount,
            Optional<Function<TreePath, TreePath>> redirectionFunction) {
        // Combines the storageSystem inherited from the base class with the redirection function
        // produced for the same mount.
        return vssUtils.getVolumeTreeEntrySystem(storageSystem, volume, mount, redirectionFunction,
                strRes, removedVolumes, missingVolumes);
    }
}
