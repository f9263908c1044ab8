/*
 * Builds the pre-scan backup estimation for one mount point of a volume. It opens the previous
 * backup mount for that path and an output control linked to the previous mount's id, then builds
 * a scanner over the tree entry system. All of these, plus subclass-supplied hooks, go into a
 * MountPointInclusionRootBackupEstimation. The base class drives it once per mount and calls the
 * tree-entry-system, accumulator and index-customizer overrides, which all delegate to
 * BackupCalculatorUtils. Change-tracker suppliers are tied to the stage's closeable registry, so
 * releaseResources closes them.
 */
package com.jalvelio.stage.manager;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupOfflineTreeEntrySystem;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.CbtSupplierService;
import com.jalvelio.backup.DisabledUnchangedOptimizationCheck;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.MountPointBackupOutputControl;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.backup.PreviousBackupMount;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.PreviousIndexIdLookupReaderFactory;
import com.jalvelio.backup.calculator.BackupCalculatorFunctions;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.backup.estimation.MountPointInclusionRootBackupEstimation;
import com.jalvelio.backup.estimation.PayloadChannelMissingEntryClassifierFactory;
import com.jalvelio.backup.estimation.PreviousIndexIdLookupWriterFactory;
import com.jalvelio.backup.patching.ItemChunkChangedSet;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountPointScanner;
import com.jalvelio.scan.Volume;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.SelectionSpec;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

/**
 * Every field is final and set once in the constructor, so all mount points handled by one
 * instance share the same last backup info, cancellation token, account and backup date.
 */
abstract class AbstractBackupStageManager extends
        AbstractStageManager<BackupProgress, BackupResult, BackupAccumulator> {
    protected final TelemetrySession telemetrySession;
    private final StringResource strRes;
    private final PreviousBackupMountFactory previousBackupMountFactory;
    private final MountPointBackupMountOutputControlFactory mountPointOutputFactory;
    /**
     * Passed unchanged to each previous-mount creation, so every mount point of the stage is
     * compared against the same prior backup.
     */
    private final Optional<BackupInfo> lastBackupInfo;
    private final SecurityServiceProvider securityServiceProvider;
    private final CancellationToken cancellationToken;
    private final BackupExtraMode backupExtraMode;
    private final BackupStageManagerScanConfiguration configuration;
    private final BackupCalculatorUtils backupCalculatorUtils;
    private final FileService fileService;
    private final BackupLocationFactory backupLocationFactory;
    private final BackupEntryScanSettings backupEntryScanSettings;
    private final HardLinkSupport hardLinkSupport;
    private final TreeWalkerFactory treeWalkerFactory;
    /**
     * Used with the account id and previous mount id to key both the index-id lookup writer and
     * reader factories, so the two address the same lookup data.
     */
    private final long backupDateInSeconds;

    AbstractBackupStageManager(TelemetrySession telemetrySession,
                               TreeWalkerFactory treeWalkerFactory,
                               StringResource strRes,
                               PreviousBackupMountFactory previousBackupMountFactory,
                               MountPointBackupMountOutputControlFactory mountPointOutputFactory,
                               Optional<BackupInfo> lastBackupInfo,
                               SecurityServiceProvider securityServiceProvider,
                               CancellationToken cancellationToken,
                               BackupExtraMode backupExtraMode, BackupStageManagerScanConfiguration configuration, BackupCalculatorUtils backupCalculatorUtils, FileService fileService, BackupLocationFactory backupLocationFactory, HardLinkSupport hardLinkSupport, BackupEntryScanSettings backupEntryScanSettings, long backupDateInSeconds, OpenFileHandles openFileHandles, ExclusiveWriteAccessCheck exclusiveWriteAccessCheck) {
        // The base class keeps these two to decide, per mount, when the unchanged-entry
        // optimization is disabled.
        super(openFileHandles, exclusiveWriteAccessCheck);
        this.telemetrySession = telemetrySession;
        this.treeWalkerFactory = treeWalkerFactory;
        this.strRes = strRes;
        this.previousBackupMountFactory = previousBackupMountFactory;
        this.mountPointOutputFactory = mountPointOutputFactory;
        this.lastBackupInfo = lastBackupInfo;
        this.securityServiceProvider = securityServiceProvider;
        this.cancellationToken = cancellationToken;
        this.backupExtraMode = backupExtraMode;
        this.configuration = configuration;
        this.backupCalculatorUtils = backupCalculatorUtils;
        this.fileService = fileService;
        this.backupLocationFactory = backupLocationFactory;
        this.hardLinkSupport = hardLinkSupport;
        this.backupEntryScanSettings = backupEntryScanSettings;
        this.backupDateInSeconds = backupDateInSeconds;
    }

    /**
     * The steps run in a fixed order: the previous mount is created first because its mount id is
     * needed by the output control and the index-id writer factory. It is also needed by the
     * subclass missing-entry classifier.
     */
    MountPointCalculation<BackupProgress, BackupResult> createPreScanCalculation(
            Volume volume,
            MountPointDescriptor mountPointDescriptor,
            TreeEntrySystem treeEntrySystem,
            SelectionSpec selectionSpec,
            DisabledUnchangedOptimizationCheck isUnchangedOptimizationDisabled,
            BackupAccumulator mountPointBackupAccumulator,
            IndexCustomizer indexCustomizer) {

        // An empty mount-point path is rejected with IllegalArgumentException before any mount,
        // output or factory is opened.
        Preconditions.checkArgument(mountPointDescriptor.getPath().getElementCount() >= 1);

        // The accumulator's mount id doubles as the id of the new backup written through the
        // output control.
        UUID backupId = mountPointBackupAccumulator.getMountId();
        MountInput mountInput = volume.getMountInput(mountPointDescriptor.getPath());

        // The previous mount is scoped to this mount path, and missing entries are resolved
        // through a supplier built from the same volume.
        PreviousBackupMount previousBackupMount = this.previousBackupMountFactory.createBackupMount(
                this.lastBackupInfo
                , Optional.of(mountPointDescriptor.getPath())
                , BackupCalculatorFunctions.createMissingEntrySupplier(volume)
                , mountPointBackupAccumulator, telemetrySession);

        MountPointBackupOutputControl mountPointBackupOutput = this.mountPointOutputFactory.openOutput(
                mountPointDescriptor,
                backupId,
                previousBackupMount.getMountId(),
                "", "", telemetrySession);

        // The writer is keyed by account id, backup date and previous mount id.
        // getListIndexIdReaderFactory builds its reader from the same four values.
        PreviousIndexIdLookupWriterFactory listIndexIdWriterFactory = new PreviousIndexIdLookupWriterFactory(this.fileService, this.backupLocationFactory, this.configuration.getAccountId(), this.backupDateInSeconds, previousBackupMount.getMountId());

        // Scans through the offline inclusion model of the selection; see createScanner for when
        // the entry system gets wrapped.
        MountPointScanner sysScanner = this.createScanner(treeEntrySystem, selectionSpec.getOfflineInclusionModel());

        // A fresh SHA-256 digest is created on each call, so no digest state is shared between
        // mount-point estimations.
        return new MountPointInclusionRootBackupEstimation(mountPointDescriptor.getPath(),
                this.securityServiceProvider,
                previousBackupMount,
                indexCustomizer,
                selectionSpec,
                isUnchangedOptimizationDisabled,
                this.cancellationToken,
                this.strRes,
                sysScanner,
                mountPointBackupAccumulator,
                mountPointBackupOutput,
                this.backupExtraMode,
                mountInput,
                this.configuration.getNetworkConnectionManagerFactoryForMountPointEstimation(),
                this.createEstimationMissingClassifier(previousBackupMount), listIndexIdWriterFactory, this.getNewMessageDigest(), this.createAccumulatorChangeEventVisitor(mountPointBackupAccumulator), this.hardLinkSupport, this.backupEntryScanSettings);
    }

    /**
     * Mirrors the writer factory built in createPreScanCalculation, so a reader for a given
     * previous mount reads what that writer produced.
     */
    PreviousIndexIdLookupReaderFactory getListIndexIdReaderFactory(PreviousBackupMount previousBackupMount) {
        return new PreviousIndexIdLookupReaderFactory(this.fileService, this.backupLocationFactory, this.configuration.getAccountId(), this.backupDateInSeconds, previousBackupMount.getMountId());
    }

    /**
     * Wraps the per-volume tracker source in two lambda layers: one per jvssId, one per chunk
     * size. Each supplier created through it is registered for closing at stage release. If the
     * registry was already released, the supplier is closed immediately and still returned.
     */
    CbtSupplierService.ForVolume registerTrackers(CbtSupplierService.ForVolume changeTrackers) {
        return (jvssId) -> {
            final ItemChunkChangedSet.Supplier.Factory supplierFactory = changeTrackers.create(
                    jvssId);
            return (chunkSize) -> {
                final ItemChunkChangedSet.Supplier supplier = supplierFactory.create(chunkSize);
                this.registerCloseable(supplier);
                return supplier;
            };
        };
    }

    /**
     * Subclass hook giving the estimation its missing-entry classifier, built against the previous
     * backup mount.
     */
    abstract PayloadChannelMissingEntryClassifierFactory createEstimationMissingClassifier(PreviousBackupMount previousBackupMount);

    /**
     * Subclass hook giving the estimation the visitor that records change events into this mount's
     * accumulator.
     */
    abstract ChangeEventVisitor createAccumulatorChangeEventVisitor(BackupAccumulator mountPointBackupAccumulator);

    private MountPointScanner createScanner(TreeEntrySystem treeEntrySystem,
                                            InclusionModel offlineInclusionModel) {
        // The offline wrapper is used only when the model has inclusion roots; otherwise the
        // scanner walks the given tree entry system directly.
        TreeEntrySystem tesToUse = offlineInclusionModel.hasInclusionRoots() ?
                new BackupOfflineTreeEntrySystem(this.strRes,
                        offlineInclusionModel,
                        treeEntrySystem) :
                treeEntrySystem;

        return new MountPointScanner(this.treeWalkerFactory, tesToUse, this.cancellationToken);
    }

    @Override
    protected TreeEntrySystem getVolumeTreeEntrySystem(Volume volume, TreePath mount, Function<TreePath, TreePath> redirectionFunction) {
        return this.backupCalculatorUtils.getVolumeTreeEntrySystem(volume, mount, redirectionFunction);
    }

    @Override
    protected BackupAccumulator createMountPointAccumulator(Volume volume, TreePath mountPoint, SelectionSpec selectionSpec) {
        return this.backupCalculatorUtils.createMountPointAccumulator(volume, mountPoint, selectionSpec);
    }

    @Override
    protected IndexCustomizer getMountPointIndexCustomizer() {
        return this.backupCalculatorUtils.getMountPointIndexCustomizer();
    }

    BackupCalculatorUtils getBackupUtils() {
        return this.backupCalculatorUtils;
    }

    /**
     * A new instance is returned on each call because MessageDigest holds per-hash state. SHA-256
     * must be supported by every Java platform, so the checked exception is rethrown unchecked.
     */
    MessageDigest getNewMessageDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
