/*
 * Restores a backup onto target volumes by plugging restore behaviour into the inherited scan
 * pipeline. Volumes come from the location policy, and each mount point gets a RestoreAccumulator
 * whose trackers record per-path outcomes. Each mount's work is done by either a local-copy
 * calculation or a backup-index calculation, chosen by restoreType. VSS steps do real work only
 * when the configuration's writer selection model has inclusion roots; otherwise a
 * DisabledVssRestoreSet is used. Writer status trackers registered while creating accumulators are
 * combined at shutdown or abort to give each explicitly included writer component a final file
 * restore status.
 */
package com.jalvelio.restore;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.backup.LocalBackupMountInput;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.cloud.ClientRestoreType;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.BackupMountIndexInput;
import com.jalvelio.disk.EmptyTreeEntrySystem;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.layout.MountType;
import com.jalvelio.restore.localcopy.LocalCopyMountInclusionRootRestoreCalculation;
import com.jalvelio.restore.localcopy.LocalCopyRestoreConfiguration;
import com.jalvelio.restore.localcopy.LocalCopyRestoreExecutionTracker;
import com.jalvelio.scan.AbstractScanCalculator;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.DisabledVssRestoreSet;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssFileRestoreStatus;
import com.jalvelio.vss.VssRestoreSet;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreCalculator
    extends
    AbstractScanCalculator<RestoreProgress, RestoreResult, RestoreAccumulator, VssRestoreSet>
{
    private final Logger LOGGER = LoggerFactory.getLogger(RestoreCalculator.class);
    private final RestoreScanConfiguration configuration;
    private final BackupInfo backupInfo;
    private final RestoreLocationPolicy restoreLocationPolicy;
    /**
     * When false, getVolumeTreeEntrySystem returns an EmptyTreeEntrySystem and the inherited
     * volume lookup is skipped.
     */
    private final boolean scanTarget;
    /**
     * These four flags are passed unchanged to every mount calculation, on both the local-copy and
     * the backup-index paths.
     */
    private final boolean overwrite;
    private final boolean restoreExtra;
    private final boolean restoreEmpty;
    private final boolean compareHash;
    private final SecurityServiceProvider securityServiceProvider;
    private final BackupMountPayloadInputProvider backupMountPayloadInputProvider;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    /**
     * Selects the calculation in createMountPointCalculation; a LOCAL value requires
     * localCopyRestoreConfiguration to be present.
     */
    private final ClientRestoreType restoreType;
    private final Optional<LocalCopyRestoreConfiguration> localCopyRestoreConfiguration;
    private final RestoreNetworkConnectionService restoreNetworkConnectionService;

    /**
     * A single counter handed to every backup-index mount calculation this instance creates, so
     * all of them update the same count.
     */
    private final AtomicInteger startedMountPointCount = new AtomicInteger();
    /**
     * Filled by createMountPointAccumulator and read by shutdownVss and abortVss, so accumulators
     * must be created before either runs for their components to count as started.
     */
    private final List<RestoreWriterComponentStatusTracker> writerComponentStatusTrackers =
        Lists.newArrayList();

    public RestoreCalculator(
        final SecurityServiceProvider securityServiceProvider,
        final BackupInfo backupInfo,
        final StorageSystem storageSystem,
        final RestoreScanConfiguration configuration,
        final Function<SelectionModel, VolumeCheck> volumeChecksFunction,
        final RestoreLocationPolicy restoreLocationPolicy,
        final boolean scanTarget,
        final boolean overwrite,
        final boolean restoreExtra,
        final boolean restoreEmpty,
        final boolean compareHash,
        final BackupMountPayloadInputProvider backupMountPayloadInputProvider,
        final CancellationToken cancellationToken,
        final StringResource strRes,
        final ScanExecutorServiceFactory executorServiceFactory,
        ScanCompletionServiceFactory<RestoreProgress, RestoreResult> completionServiceFactory,
        final ClientRestoreType restoreType,
        final Optional<LocalCopyRestoreConfiguration> localCopyRestoreConfiguration,
        final RestoreNetworkConnectionService restoreNetworkConnectionService)
    {
        // The base class receives the name "Restore" and the shared storage, check, cancellation,
        // string and executor dependencies.
        super(
            "Restore",
            storageSystem,
            volumeChecksFunction,
            cancellationToken,
            strRes,
            executorServiceFactory,
            completionServiceFactory);

        // Only these five arguments are checked here; a null among them fails at construction with
        // NullPointerException.
        Preconditions.checkNotNull(securityServiceProvider, "securityServiceProvider");
        Preconditions.checkNotNull(backupInfo, "backupInfo");
        Preconditions.checkNotNull(restoreLocationPolicy, "restoreLocationPolicy");
        Preconditions.checkNotNull(backupMountPayloadInputProvider, "backupMountPayloadInputProvider");
        Preconditions.checkNotNull(strRes, "strRes");
        this.configuration = configuration;
        this.securityServiceProvider = securityServiceProvider;
        this.backupInfo = backupInfo;
        this.restoreLocationPolicy = restoreLocationPolicy;
        this.scanTarget = scanTarget;
        this.overwrite = overwrite;
        this.restoreExtra = restoreExtra;
        this.restoreEmpty = restoreEmpty;
        this.compareHash = compareHash;
        this.backupMountPayloadInputProvider = backupMountPayloadInputProvider;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.restoreType = restoreType;
        this.localCopyRestoreConfiguration = localCopyRestoreConfiguration;
        this.restoreNetworkConnectionService = restoreNetworkConnectionService;
    }

    @Override
    protected Map<Volume, List<MountPointInclusionRoots>> findVolumeMountPointRoots(
        final SelectionModel selectionModel,
        Iterable<Volume> volumes)
    {
        // Keeps the inherited roots but drops every volume whose devices include
        // missingMountPointDevice, so such volumes get no mount calculations.
        Map<Volume, List<MountPointInclusionRoots>> map = Maps.newHashMap();
        super.findVolumeMountPointRoots(selectionModel, volumes).forEach((k,v) ->{
            if(!Iterables.contains(k.getDevices(), missingMountPointDevice)){
                map.put(k,v);
            }
        });
        return map;
    }

    @Override
    protected VssComponentCheck createComponentCheck(
        final VssTreeModel vssTreeModel,
        final IssueHandler issueHandler)
    {
        // No per-item VSS component check is applied during restore.
        return VssComponentCheck.empty();
    }

    @Override
    protected RestoreAccumulator createMountPointAccumulator(
        final Volume volume,
        final TreePath mountPoint,
        final ScanSelectionModel scanSelectionModel)
    {
        // The delegating tracker fans each path event out to every tracker added below; with
        // neither condition true it has none.
        DelegatingRestoreExecutionTracker executionTracker = new DelegatingRestoreExecutionTracker();
        // Tracker choice depends on the backup descriptor's type, whereas the calculation choice
        // uses restoreType.
        if (backupInfo.getDescriptor().getType().equals(StoragePlatformBackupType.LOCAL)) {
            LocalCopyRestoreExecutionTracker localCopyTracker =
                new LocalCopyRestoreExecutionTracker(strRes);
            executionTracker.add(localCopyTracker);
        }
        // Each mount with writer roots gets its own status tracker, built from that mount's
        // per-component file selection models and registered in both the shared list and the
        // delegator.
        if (configuration.getWriterSelectionModel().hasInclusionRoots()) {
            RestoreWriterComponentStatusTracker tracker =
                new RestoreWriterComponentStatusTracker(configuration.getPerComponentFileSelectionModels(mountPoint));
            writerComponentStatusTrackers.add(tracker);
            executionTracker.add(tracker);
        }
        return new RestoreAccumulator(mountPoint, executionTracker);
    }

    @Override
    protected VssClient createVss()
    {
        return configuration.createVssClient();
    }

    @Override
    protected void initializeVss(final VssClient vssClient, final IssueHandler issueHandler)
        throws CalculationExecutionException,
        InterruptedException
    {
        // Uses the same condition as createVssSet, so a client that was never initialized is never
        // asked to build a restore set.
        if (!configuration.getWriterSelectionModel().hasInclusionRoots()) {
            // No need to initialize VSS if there are no writer inclusion roots
            return;
        }
        Optional<String> backupComponentsDocument = configuration.getBackupComponentsDocument();
        UUID[] writerClassIds = configuration.getSelectedWriterClassIds();
        // The components document must be present here; Optional.get throws NoSuchElementException
        // otherwise.
        vssClient.initializeForRestore(cancellationToken, backupComponentsDocument.get(), writerClassIds);
        // After a cancellation the configuration checks are skipped and no issues are raised from
        // them.
        if (cancellationToken.isCancelled()) {
            return;
        }
        configuration.checks(vssClient, issueHandler);
    }

    @Override
    protected ScanSelectionModel getScanSelectionModel(
        final VssClient vssClient,
        final Iterable<Volume> volumes,
        final IssueHandler issueHandler,
        final CancellationToken cancellationToken)
        throws CalculationExecutionException,
        InterruptedException
    {
        return configuration.getScanSelectionModel(vssClient, volumes, issueHandler, cancellationToken);
    }

    @Override
    protected VssRestoreSet createVssSet(
        final VssClient vssClient,
        final IssueHandler issueHandler)
        throws CalculationExecutionException,
        InterruptedException
    {
        SelectionModel writerSelectionModel = configuration.getWriterSelectionModel();
        // Without writer roots a disabled set stands in, and no component restore set is requested
        // from the configuration.
        if (!writerSelectionModel.hasInclusionRoots()) {
            // Early return if no writer component roots were provided
            return new DisabledVssRestoreSet();
        }
        VssComponentRestoreSet vssComponentRestoreSet =
            configuration.getComponentRestoreSet(vssClient, issueHandler);
        return vssClient.createRestoreSet(vssComponentRestoreSet,
            configuration.getComponentAddedMessageResolver(),
            configuration.getSubcomponentAddedMessageResolver());
    }

    @Override
    protected ScanSelectionModel finalizeScanSelectionModel(final ScanSelectionModel inputModel)
        throws CalculationExecutionException,
        InterruptedException
    {
        return inputModel;
    }

    @Override
    protected Iterable<Volume> listVolumes()
    {
        return restoreLocationPolicy.listVolumeTargets(backupInfo);
    }

    @Override
    protected TreeEntrySystem getVolumeTreeEntrySystem(
        final VssRestoreSet vssSet,
        final Volume volume,
        final TreePath mount,
        Optional<Function<TreePath, TreePath>> redirectionFunction)
    {
        // The redirection argument is ignored; the inherited lookup always receives an empty
        // redirection, matching createMountPointRedirectionFunction.
        if (!scanTarget) {
            return new EmptyTreeEntrySystem();
        }
        return super.getVolumeTreeEntrySystem(vssSet, volume, mount, Optional.empty());
    }

    @Override
    protected Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(
        final VssRestoreSet vssSet,
        final Volume volume,
        final TreePath mountPoint)
    {
        return Optional.empty();
    }

    @Override
    protected AbstractMountPointInclusionRootRestoreCalculation createMountPointCalculation(
        final Volume volume,
        MountType mountType,
        Optional<TreePath> previousMountPoint,
        final TreePath mountPoint,
        final TreeEntrySystem entrySystem,
        final ScanSelectionModel scanSelectionModel,
        final VssComponentCheck itemChecks,
        final RestoreAccumulator accumulator,
        int numberOfMountPointCalculations,
        IndexCustomizer indexCustomizer)
    {
        // The mount id is resolved from previousMountPoint's path in backupInfo; both Optional.get
        // calls throw NoSuchElementException if the path is absent or unmapped, and the payload
        // input must exist even when the local-copy path is taken.
        UUID mountId = backupInfo.getMountIdForPath(previousMountPoint.get()).get();
        SecureKey backupKey = backupInfo.getBackupKey();
        LocalBackupMountInput mountInput = backupInfo.getMountInput(mountId);
        BackupMountPayloadInput mountPayloadInput =
            backupMountPayloadInputProvider.getInput(mountId).get();
        MountOutput mountOutput = volume.getMountOutput(mountPoint);

        // Local restore fails with IllegalStateException when no local-copy configuration was
        // supplied.
        if (restoreType == ClientRestoreType.LOCAL) {
            Preconditions.checkState(localCopyRestoreConfiguration.isPresent(), "Local copy configuration is required, when restoring local copy");
            LocalCopyRestoreConfiguration localCopyRestoreConfiguration = this.localCopyRestoreConfiguration.get();
            // Mutates the shared configuration object on every call, always writing the same
            // descriptor path, before handing it to the calculation.
            localCopyRestoreConfiguration.setLocalCopyBackupPath(backupInfo.getDescriptor().getPath());
            // Each local calculation gets a freshly created network connection manager from the
            // configuration's factory.
            return new LocalCopyMountInclusionRootRestoreCalculation(
                mountPoint,
                securityServiceProvider,
                scanSelectionModel,
                accumulator,
                mountOutput,
                overwrite,
                restoreExtra,
                restoreEmpty,
                compareHash,
                cancellationToken,
                numberOfMountPointCalculations,
                strRes,
                localCopyRestoreConfiguration,
                backupInfo,
                configuration.getNetworkConnectionMangerServiceFactory().create());

        }

        // The mount input is cast to BackupMountIndexInput; a different runtime type throws
        // ClassCastException.
        return new MountPointInclusionRootRestoreCalculation(
            mountPoint,
            backupKey,
            securityServiceProvider,
            scanSelectionModel,
            accumulator,
            (BackupMountIndexInput)mountInput,
            mountPayloadInput,
            mountOutput,
            overwrite,
            restoreExtra,
            restoreEmpty,
            compareHash,
            cancellationToken,
            startedMountPointCount,
            numberOfMountPointCalculations,
            strRes,
            restoreNetworkConnectionService,
            backupInfo);

    }

    @Override
    protected boolean runVolumeChecks(
        final SelectionModel selectionModel,
        final Iterable<Volume> volumes,
        final IssueHandler issueHandler)
    {
        // The inherited checks still run and report issues, but their result is discarded and
        // false is always returned.
        super.runVolumeChecks(selectionModel, volumes, issueHandler);
        return false;
    }

    /**
     * Sends the issue to the handler and also logs it at error level, formatted with strRes.
     */
    private void logIssue(final IssueHandler issueHandler, final Issue issue)
    {
        issueHandler.handle(issue);
        LOGGER.error(issue.format(strRes));
    }

    @Override
    protected void shutdownVss(
        final VssClient vssClient,
        final VssRestoreSet vssRestoreSet,
        final IssueHandler issueHandler)
        throws CalculationExecutionException,
        InterruptedException
    {
        // Unions started and failed components across every mount's tracker; a component that
        // failed on any one mount counts as failed.
        Set<VssWriterComponentId> started = Sets.newHashSet();
        Set<VssWriterComponentId> failures = Sets.newHashSet();
        for (RestoreWriterComponentStatusTracker statusTracker : writerComponentStatusTrackers) {
            started.addAll(statusTracker.getStarted());
            failures.addAll(statusTracker.getFailures());
        }
        // Example: trackers report started {c1,c2} with failures {c2}, and started {c3}; for
        // included {c1,c2,c3}, c1 and c3 get VSS_RS_ALL and c2 gets VSS_RS_FAILED.
        for (VssWriterComponentId componentId : vssRestoreSet.getExplicitlyIncludedComponents()) {
            // An included component that no mount started throws IllegalStateException, so
            // super.shutdownVss is never reached.
            Preconditions.checkState(started.contains(componentId),
                "component '%s' was not processed",
                componentId);

            boolean succeeded = !failures.contains(componentId);
            if (succeeded) {
                // The resolver must yield a message for every component, or Optional.get throws.
                LOGGER.info(configuration.getComponentSuccessMessageResolver()
                    .resolve(componentId)
                    .get());
                vssRestoreSet.setFileRestoreStatus(
                    componentId,
                    VssFileRestoreStatus.VSS_RS_ALL);
            }
            else {
                logIssue(
                    issueHandler,
                    configuration.getComponentFailedIssueResolver()
                        .resolve(componentId)
                        .get());
                vssRestoreSet.setFileRestoreStatus(
                    componentId,
                    VssFileRestoreStatus.VSS_RS_FAILED);
            }
        }
        // Every included component's status is set before the inherited shutdown runs.
        super.shutdownVss(vssClient, vssRestoreSet, issueHandler);
    }

    @Override
    protected void abortVss(
        final VssRestoreSet vssRestoreSet,
        final IssueHandler issueHandler,
        final String source)
        throws CalculationExecutionException,
        InterruptedException
    {
        // Failures are not consulted on abort; starting a component is enough to mark it failed.
        Set<VssWriterComponentId> started = Sets.newHashSet();
        for (RestoreWriterComponentStatusTracker statusTracker : writerComponentStatusTrackers) {
            started.addAll(statusTracker.getStarted());
        }
        LOGGER.debug("Notify writers of an aborted restore.");
        // Every included component is reported as an issue: started ones get VSS_RS_FAILED and
        // unstarted ones get VSS_RS_NONE.
        for (VssWriterComponentId componentId : vssRestoreSet.getExplicitlyIncludedComponents()) {
            if (started.contains(componentId)) {
                logIssue(
                    issueHandler,
                    configuration.getComponentFailedIssueResolver()
                        .resolve(componentId)
                        .get());
                vssRestoreSet.setFileRestoreStatus(
                    componentId,
                    VssFileRestoreStatus.VSS_RS_FAILED);
            }
            else {
                logIssue(
                    issueHandler,
                    configuration.getComponentNoneIssueResolver()
                        .resolve(componentId)
                        .get());
                vssRestoreSet.setFileRestoreStatus(
                    componentId,
                    VssFileRestoreStatus.VSS_RS_NONE);
            }
        }
        // The inherited abort runs only after all statuses are set.
        super.abortVss(vssRestoreSet, issueHandler, source);
    }
}
