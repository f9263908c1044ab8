/*
 * Backs up the files under one or more mount points to an output, and takes part in a VSS backup
 * when one is configured. While inclusion roots are found, each volume is sorted into removed,
 * missing or online by its first device, and network shares are probed. These sets then steer
 * redirection, entry systems and device acquisition. Each mount point gets an accumulator whose
 * failure and summary trackers are kept in shared lists. createVssSet must run before
 * finalizeScanSelectionModel because it fills offlineModels. shutdownVss merges the trackers into
 * per-component results and metadata, and a post-scan calculation backs up the meta path.
 */
package com.jalvelio.backup;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.VolumeMountPointInclusionRootsFinder;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.meta.ComponentInfo;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.Pair;
import com.jalvelio.common.ScanCalculationSupport;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.vss.VssComponentCompleted;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.VolumeBuilder;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.network.NetworkConnectionService;
import com.jalvelio.scan.AbstractScanCalculator;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.NetworkDevice;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanErrorLogger;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssUtils;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterMetadata;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans all files in one or more mount points, writes the file data to an output. Supports VSS if selected.
 */
public class BackupCalculator
    extends AbstractScanCalculator<BackupProgress, BackupResult, BackupAccumulator, VssBackupSet>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupCalculator.class);

    /**
     * Sentinel device compared by identity (==), not by its name. It is added to the device set,
     * handed to the roots finder, and returned as the only device to acquire for volumes in
     * removedVolumes.
     */
    private final Device removedMountPointDevice = () -> "removed";

    /**
     * Filled by classifyVolumeStatus and passed to every redirection function and volume entry
     * system built afterwards.
     */
    private final Set<Volume> removedVolumes = Sets.newHashSet();

    /**
     * Holds volumes whose first device is the missing sentinel, plus network volumes with at least
     * one mount that failed the online probe. getDevicesToAcquireForVolume consults it before
     * removedVolumes.
     */
    private final Set<Volume> missingVolumes = Sets.newHashSet();

    private final VssUtils vssUtils = new VssUtils();

    private final StringResource strRes;

    private final BackupExtraMode backupExtraMode;

    private final MountPointBackupOutputFactory mountPointOutputFactory;

    private final Optional<BackupInfo> lastBackupInfo;

    private final SecurityServiceProvider securityServiceProvider;

    private final BackupContext backupContext;

    private final CancellationToken cancellationToken;

    private final IndexCustomizer indexCustomizer;

    private final BackupScanConfiguration configuration;

    private final ObjectMapper objectMapper;

    private final PreviousBackupMountFactory previousBackupMountFactory;

    /**
     * One counter instance is shared by every mount point calculation this calculator creates, so
     * they count started mount points together.
     */
    private final AtomicInteger startedMountPointCount = new AtomicInteger();

    /**
     * Gets one tracker per createMountPointAccumulator call, including the meta mount. shutdownVss
     * reads all of them to collect failed components.
     */
    private final List<BackupWriterComponentFailureTracker> writerComponentFailureTrackers = Lists.newArrayList();

    /**
     * Gets one tracker per accumulator. saveComponentSummaries merges all of them by component id.
     */
    private final List<BackupWriterComponentSummaryTracker> writerComponentSummaryTrackers = Lists.newArrayList();

    /**
     * When the same component id arrives from several mount points, the last put wins. Only ids
     * present here get a completion entry in shutdownVss.
     */
    private final Map<VssWriterComponentId, BasicSelectionModel> writerComponentSelectionModelMap = Maps.newHashMap();

    /**
     * Stays null until createVssSet assigns it. The checkState calls enforce that it is assigned
     * once and before finalizeScanSelectionModel reads it.
     */
    private Iterable<InclusionModel> offlineModels = null;

    /**
     * Grows across createComponentCheck calls. A later factory result for the same component id
     * replaces the earlier check. releaseVss releases every value.
     */
    private final Map<VssWriterComponentId, VssComponentCheck> componentCheckMap = Maps.newHashMap();

    public BackupCalculator(
        final BackupExtraMode backupExtraMode,
        final StorageSystem storageSystem,
        final BackupScanConfiguration configuration,
        final Function<SelectionModel, VolumeCheck> volumeChecksFunction,
        final MountPointBackupOutputFactory mountPointOutputFactory,
        final Optional<BackupInfo> lastBackupInfo,
        final SecurityServiceProvider securityServiceProvider,
        final BackupContext backupContext,
        final CancellationToken cancellationToken,
        final StringResource strRes,
        final IndexCustomizer indexCustomizer,
        final ScanExecutorServiceFactory executorServiceFactory,
        final ScanCompletionServiceFactory<BackupProgress, BackupResult> completionServiceFactory,
        final ObjectMapper objectMapper,
        final PreviousBackupMountFactory previousBackupMountFactory)
    {
        // Executors are set only after the protected constructor has stored all fields.
        this(backupExtraMode, storageSystem, configuration, volumeChecksFunction, mountPointOutputFactory, lastBackupInfo,
            securityServiceProvider, backupContext, cancellationToken, strRes, indexCustomizer, objectMapper,
            previousBackupMountFactory);
        setExecutors(executorServiceFactory, completionServiceFactory);
    }

    /**
     * For calculators that are given their executors when the scan runs.
     */
    protected BackupCalculator(
        final BackupExtraMode backupExtraMode,
        final StorageSystem storageSystem,
        final BackupScanConfiguration configuration,
        final Function<SelectionModel, VolumeCheck> volumeChecksFunction,
        final MountPointBackupOutputFactory mountPointOutputFactory,
        final Optional<BackupInfo> lastBackupInfo,
        final SecurityServiceProvider securityServiceProvider,
        final BackupContext backupContext,
        final CancellationToken cancellationToken,
        final StringResource strRes,
        final IndexCustomizer indexCustomizer,
        final ObjectMapper objectMapper,
        final PreviousBackupMountFactory previousBackupMountFactory)
    {
        super("Backup", storageSystem, volumeChecksFunction, cancellationToken, strRes);

        // Only these four arguments are null-checked. securityServiceProvider, backupContext,
        // configuration and the others are stored as given.
        Preconditions.checkNotNull(backupExtraMode, "backupExtraMode");
        Preconditions.checkNotNull(mountPointOutputFactory, "mountPointOutputFactory");
        Preconditions.checkNotNull(lastBackupInfo, "lastBackupInfo");
        Preconditions.checkNotNull(strRes, "strRes");

        this.backupExtraMode = backupExtraMode;
        this.securityServiceProvider = securityServiceProvider;
        this.mountPointOutputFactory = mountPointOutputFactory;
        this.lastBackupInfo = lastBackupInfo;
        this.backupContext = backupContext;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.indexCustomizer = indexCustomizer;
        this.configuration = configuration;
        this.objectMapper = objectMapper;
        this.previousBackupMountFactory = previousBackupMountFactory;
    }

    // Connects to the share and locates the mount; any I/O failure means the share is offline.
    private boolean isNetworkShareOnline(final Volume volume, final TreePath mount, final Optional<Function<TreePath, TreePath>> redirectionFunction)
    {
        // try-with-resources closes the connection service whether connect, the security check or
        // locate succeeds or throws.
        try (final NetworkConnectionService networkConnectionService = new NetworkConnectionService(
                configuration.getNetworkCredentialsManager(), mount))
        {
            try
            {
                networkConnectionService.connect();
            }
            catch (IOException connectException)
            {
                // Rethrown after logging so the outer catch turns a connect failure into a false
                // result as well.
                LOGGER.warn(connectException.getMessage());
                throw connectException;
            }
            // The security flag is read from the original volume. A fresh Volume carrying only
            // that flag is built so an entry system can be opened on the share and the mount
            // located. Any IOException on the way means the share is offline.
            final boolean securityInfoAccess =
                storageSystem.checkSecurityInfo(volume.getRootPath(), volume.getName(), configuration.getIssueHandler());
            final Volume networkVolume = new VolumeBuilder().setSecurityInfoAccessible(securityInfoAccess).build();
            storageSystem.getVolumeEntrySystem(networkVolume, mount, redirectionFunction).locate(mount);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    protected Map<Volume, List<MountPointInclusionRoots>> findVolumeMountPointRoots(
        final SelectionModel selectionModel, final Iterable<Volume> volumes)
    {
        // Classification runs as a side effect of finding roots, so the removed and missing sets
        // are filled whenever roots are computed. The map itself is returned unchanged.
        final Map<Volume, List<com.jalvelio.MountPointInclusionRoots>> found = super.findVolumeMountPointRoots(selectionModel, volumes);
        classifyVolumeStatus(found);
        return found;
    }

    /**
     * Determines which volumes are offline, network shares are missing, and mount points have been removed.
     */
    private void classifyVolumeStatus(final Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots)
    {
        for (final Map.Entry<Volume, List<com.jalvelio.MountPointInclusionRoots>> entry : volumeMountPointRoots.entrySet())
        {
            final Volume volume = entry.getKey();
            // Only the first device decides the status. Volumes with no devices are left
            // unclassified.
            final Device first = Iterables.getFirst(volume.getDevices(), null);
            if (first == null) {
                continue;
            }
            // Identity comparison against the sentinel instances. An equal but different Device
            // object would not match.
            if (first == removedMountPointDevice) {
                removedVolumes.add(volume);
            } else if (first == missingMountPointDevice) {
                missingVolumes.add(volume);
            } else if (NetworkDevice.isNetworkDevice(first)) {
                // Every mount of a network volume is probed. One offline mount is enough to put
                // the whole volume in missingVolumes, and the set absorbs repeated adds.
                for (final com.jalvelio.MountPointInclusionRoots mount : entry.getValue()) {
                    if (!isNetworkShareOnline(volume, mount.getMountPoint(), Optional.empty())) {
                        LOGGER.error(strRes.getString("network.share.is.offline.and.will.be.skipped"), mount.getMountPoint()
                            .getFullPath(Joiner.on(File.separatorChar)));
                        missingVolumes.add(volume);
                    }
                }
            }
        }
    }

    @Override
    protected Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(
        final VssBackupSet vssBackupSet, final Volume volume, final TreePath mount)
    {
        return vssUtils.createMountPointRedirectionFunction(vssBackupSet, volume, mount, strRes,
            removedVolumes, missingVolumes);
    }

    @Override
    protected TreeEntrySystem getVolumeTreeEntrySystem(final VssBackupSet vssBackupSet, final Volume volume, final TreePath mount,
        final Optional<Function<TreePath, TreePath>> redirectionFunction)
    {
        return vssUtils.getVolumeTreeEntrySystem(storageSystem, volume, mount, redirectionFunction, strRes,
            removedVolumes, missingVolumes);
    }

    @Override
    protected VssComponentCheck createComponentCheck(final VssTreeModel vssTreeModel, final IssueHandler issueHandler)
    {
        // Checks from every call so far are merged. The returned check covers all components
        // accumulated, not just those of this vssTreeModel.
        componentCheckMap.putAll(configuration.getVssComponentCheckFactory().create(vssTreeModel, issueHandler));
        return VssComponentCheck.fromCollection(componentCheckMap.values());
    }

    @Override
    protected BackupAccumulator createMountPointAccumulator(
        final Volume volume, final TreePath mountPoint, final ScanSelectionModel scanSelectionModel)
    {
        // Iterated three times here: once to fill the map and once by each tracker constructor.
        final Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> perComponentFileSelectionModels =
            configuration.getPerComponentFileSelectionModels(mountPoint);

        for (final Pair<VssWriterComponentId, BasicSelectionModel> perComponentFileSelectionModel : perComponentFileSelectionModels)
        {
            writerComponentSelectionModelMap.put(perComponentFileSelectionModel.getLeft(), perComponentFileSelectionModel.getRight());
        }

        final BackupWriterComponentFailureTracker statusTracker =
            new BackupWriterComponentFailureTracker(perComponentFileSelectionModels);
        writerComponentFailureTrackers.add(statusTracker);

        final BackupWriterComponentSummaryTracker summaryTracker =
            new BackupWriterComponentSummaryTracker(perComponentFileSelectionModels);
        writerComponentSummaryTrackers.add(summaryTracker);

        // andThen order means each scan error is logged first and then recorded by the failure
        // tracker for its component.
        final Consumer<ScanError> scanErrorLogger =
            new ScanErrorLogger(strRes,scanSelectionModel.getSelectionModel()).andThen(statusTracker::scanError);

        // Processing errors go to the failure tracker and added items go to the summary tracker,
        // linking the scan's outcome to per-component results in shutdownVss.
        return new BackupAccumulator(
            mountPoint,
            scanErrorLogger,
            statusTracker::processError,
            summaryTracker::addItem);
    }

    @Override
    protected VolumeMountPointInclusionRootsFinder createVolumeMountPointRootsFinder()
    {
        // The finder receives the same sentinel instances, so identity checks in
        // classifyVolumeStatus and getDevicesToAcquireForVolume can match devices it sees.
        return new BackupVolumeMountPointInclusionRootsFinder(
            strRes, storageSystem.getTreePathFactory(),
            lastBackupInfo, removedMountPointDevice, missingMountPointDevice);
    }

    @Override
    protected VssClient createVss()
    {
        return configuration.createVssClient();
    }

    @Override
    protected void initializeVss(final VssClient vssClient, final IssueHandler issueHandler) throws CalculationExecutionException, InterruptedException
    {
        vssClient.initializeForBackup(cancellationToken, configuration.getVssBackupSpecification());

        // After a cancellation, no writer metadata is stored and features are not configured.
        if (cancellationToken.isCancelled())
        {
            return;
        }

        final VssTreeModel liveModel = configuration.getLiveWriterModel(vssClient);

        // A selected writer id that is absent from the live model is skipped without a message.
        for (final UUID writerClassId : configuration.getSelectedWriterClassIds())
        {
            //store metadata for each selected writer found in the live model
            final Optional<VssTreeWriterModel> writer = liveModel.findWriterById(writerClassId);
            if (writer.isPresent()) {
                storeWriterMetaData(writer.get());
            }
        }

        // Features are configured only after all writer metadata has been stored.
        ScanCalculationSupport.run(() -> configuration.configureFeatures(lastBackupInfo));
    }

    private void storeWriterMetaData(final VssTreeWriterModel writerModel) throws CalculationExecutionException, InterruptedException
    {
        for (final VssTreeWriterInstanceModel instanceModel : writerModel.getInstances())
        {
            final VssWriterMetadata writerMetadata = instanceModel.getMetadata();

            final String metadata = writerMetadata.saveAsXML();

            // Each writer instance is saved as UTF-8 XML at the two-element path
            // vss/<instanceId>.xml. Instance ids are per instance, so several instances of one
            // writer produce separate files.
            final TreePath vssWriterMetaPath = storageSystem.getTreePathFactory().create(
                "vss",
                writerMetadata.getInstanceId().toString() + ".xml"
            );

            storeMetaData(new MetaDataItem(vssWriterMetaPath, metadata.getBytes(Charsets.UTF_8)));

            LOGGER.debug("Wrote XML for [{}] VSS writer", writerMetadata.getName());
        }
    }

    @Override
    protected ScanSelectionModel getScanSelectionModel(final VssClient vssClient, final Iterable<Volume> volumes,
        final IssueHandler issueHandler, final CancellationToken cancellationToken) {
        return configuration.getScanSelectionModel(vssClient, volumes, issueHandler, cancellationToken);
    }

    @Override
    protected VssBackupSet createVssSet(final VssClient vssClient, final IssueHandler issueHandler)
    {
        // A second call on the same calculator throws IllegalStateException.
        Preconditions.checkState(offlineModels == null,"offline inclusion model initialized");
        final List<VssWriterComponentId> components = configuration.getExplicitlyIncludedComponents(vssClient);
        // The offline inclusion models are derived from the same explicitly included components
        // that start the backup set.
        offlineModels = configuration.checksOnBackup(components, issueHandler);
        return vssClient.startBackupSet(components, configuration.getVssComponentAddedMessageResolver());
    }

    @Override
    protected ScanSelectionModel finalizeScanSelectionModel(final ScanSelectionModel inputModel)
        throws CalculationExecutionException, InterruptedException
    {
        // Throws IllegalStateException if createVssSet has not run yet.
        Preconditions.checkState(offlineModels != null,"offline inclusion model not yet initialized");
        return inputModel.offlineSelectionModel(offlineModels);
    }

    private void storeMetaData(final MetaDataItem item) throws InterruptedException, CalculationExecutionException
    {
        // All metadata is written through backupContext. ScanCalculationSupport.run wraps the
        // write for the calculation's exception types.
        ScanCalculationSupport.run(() -> backupContext.setMetaContent(item));
    }

    private void saveComponentSummaries() throws InterruptedException, CalculationExecutionException
    {

        final Map<VssWriterComponentId, ComponentAccumulator> components = Maps.newHashMap();

        for (final BackupWriterComponentSummaryTracker tracker : writerComponentSummaryTrackers)
        {
            for (final ComponentAccumulator component : tracker.getComponents())
            {
                // Merges per-component accumulators across mount points. For example, if component
                // X appears in trackers for two mount points, the first accumulator is stored and
                // the second is combined into it.
                components.compute(component.getComponentId(), (k,v) ->
                    v == null ? component : v.combine(component));
            }
        }

        final TreePathFactory treePathFactory = storageSystem.getTreePathFactory();

        final ComponentPathSupport componentPathSupport = new ComponentPathSupport(treePathFactory);

        final List<ComponentInfo> componentSummaryList = Lists.newArrayList();

        // Iterates a HashMap, so the order of summaries in the JSON list is unspecified.
        for (final ComponentAccumulator component : components.values())
        {
            final TreePath componentPath = componentPathSupport.getComponentPath(component.getComponentId());
            componentSummaryList.add(new ComponentInfo(componentPath.toStringArray(),
                component.getItemCount(),component.getTotalItemSize()));
        }

        // If no component reported items, no ComponentSummaries.json is written.
        if (componentSummaryList.isEmpty())
            return;

        final byte[] componentSummariesBytes =
            ScanCalculationSupport.call(() -> objectMapper.writeValueAsBytes(componentSummaryList));

        final TreePath path = treePathFactory.create("vss","ComponentSummaries.json");

        final MetaDataItem item = new MetaDataItem(path,componentSummariesBytes);

        storeMetaData(item);

        LOGGER.debug("Wrote component summaries [{}]", path.getFullPath(Joiner.on(File.separatorChar)));
    }

    private void saveBackupComponentsDocument(final VssBackupSet vssBackupSet)
        throws InterruptedException, CalculationExecutionException
    {
        final Optional<String> xml = vssBackupSet.saveAsXML();

        // If the backup set has no XML, nothing is written.
        if (!xml.isPresent())
            return;

        final byte[] backupComponentsDocumentBytes = xml.get().getBytes(Charsets.UTF_8);

        final TreePath path = storageSystem.getTreePathFactory().create("vss","BackupComponents.xml");

         final MetaDataItem item = new MetaDataItem(path,backupComponentsDocumentBytes);

        storeMetaData(item);

        LOGGER.debug("Wrote backup components document [{}]", path.getFullPath(Joiner.on(File.separatorChar)));
    }

    private void logIssue(final IssueHandler issueHandler, final Issue issue)
    {
        // The issue goes to the handler first and is then logged at error level.
        issueHandler.handle(issue);
        LOGGER.error(issue.format(strRes));
    }

    @Override
    protected void shutdownVss(final VssClient vssClient, final VssBackupSet vssBackupSet, final IssueHandler issueHandler)
        throws CalculationExecutionException, InterruptedException
    {
        // Summaries are written before failures are evaluated, so they are saved regardless of
        // component outcome.
        saveComponentSummaries();

        final Set<VssWriterComponentId> failures = Sets.newHashSet();

        for (final BackupWriterComponentFailureTracker statusTracker : writerComponentFailureTrackers)
        {
            failures.addAll(statusTracker.getFailures());
        }

        // A component also counts as failed when its component check reports an incomplete check,
        // even if no scan error was tracked for it.
        failures.addAll(
            componentCheckMap.entrySet().stream()
                .filter(entry -> !entry.getValue().completeCheck())
                .map(Map.Entry::getKey).collect(Collectors.toList()));

        final ImmutableMap.Builder<TreePath, VssComponentCompleted> completedMap = ImmutableMap.builder();

        final TreePathFactory treePathFactory = storageSystem.getTreePathFactory();

        final ComponentPathSupport componentPathSupport = new ComponentPathSupport(treePathFactory);

        for (final VssWriterComponentId componentId : vssBackupSet.getExplicitlyIncludedComponents())
        {
            // A component succeeds only if no tracker reported it and its check completed. Each
            // explicitly included component is logged and flagged on the backup set either way.
            final boolean succeeded = !failures.contains(componentId);

            // Only components with a registered per-component selection model get an entry in the
            // completion map.
            if (writerComponentSelectionModelMap.containsKey(componentId))
            {
                final BasicSelectionModel selectionModel = writerComponentSelectionModelMap.get(componentId);
                final VssComponentCompleted completed = new VssComponentCompleted(succeeded, selectionModel);
                completedMap.put(componentPathSupport.getComponentPath(componentId), completed);
            }

            if (succeeded)
            {
                LOGGER.info(configuration.getComponentSuccessMessageResolver().resolve(componentId).get());
            }
            else
            {
                logIssue(issueHandler, configuration.getComponentFailedIssueResolver().resolve(componentId).get());
            }

            vssBackupSet.setBackupSucceeded(componentId, succeeded);
        }

        // Guava's ImmutableMap.build() throws IllegalArgumentException if two component ids
        // produced the same component path.
        configuration.getComponentsCompletedHandler()
            .backupComponentsCompleted(backupContext.getBackupDateInSeconds(), completedMap.build());

        // Saved after every setBackupSucceeded call, so the written document carries the success
        // flags just set.
        saveBackupComponentsDocument(vssBackupSet);

        // The superclass shutdown runs last, after all metadata has been stored.
        super.shutdownVss(vssClient, vssBackupSet, issueHandler);
    }

    @Override
    protected void releaseVss(final VssClient client)
    {
        try
        {
            // The finally block makes sure the superclass release runs even if releasing a
            // component check throws.
            componentCheckMap.values().forEach(VssComponentCheck::release);
        }
        finally
        {
            super.releaseVss(client);
        }
    }

    static Volume getClosestMatchingVolume(
        final StorageSystem storageSystem, final IssueHandler issueHandler,
        final Iterable<Volume> volumes, final TreePath metaMountPoint)
    {
        // Picks the volume whose mount point is equal to, or an ancestor of, metaMountPoint and
        // has the most path elements. For example, mounts C: (1 element) and C:/Data (2 elements)
        // with meta path C:/Data/meta give C:/Data. The strict > keeps the first volume on ties,
        // and a zero-element mount point is never chosen.
        int max = 0;
        Volume closest = null;

        for (final Volume volume : volumes)
        {
            for (final TreePath mountPoint : volume.getMountPoints())
            {
                if (!(mountPoint.isAncestorOf(metaMountPoint) || mountPoint.equals(metaMountPoint)))
                    continue;
                int m = mountPoint.getElementCount();
                if (m > max) {
                    max = m; closest = volume;
                }
            }
        }

        // With no matching volume, a network meta path gets a new network volume named after its
        // root element. Otherwise the result is null.
        if (closest == null && NetworkPath.isNetworkPath(metaMountPoint))
        {
            return storageSystem.addNetworkVolume(metaMountPoint.getRoot().getName(), issueHandler);
        }

        return closest;
    }

    private Optional<TreePath> getPreviousMetaPath()
    {
        if (lastBackupInfo.isPresent())
        {
            final BackupInfo backupInfo = lastBackupInfo.get();
            // Returns the path of the first META entry in the last backup's mounts. It is empty if
            // there is no last backup or no such entry.
            for (final MountEntry entry : backupInfo.getMounts())
            {
                if (entry.getType() == MountType.META)
                {
                    return Optional.of(entry.getPath());
                }
            }
        }

        return Optional.empty();
    }

    @Override
    protected Optional<VolumeMountsCalculation<BackupProgress, BackupResult>> createPostScanCalculation(
        final Iterable<Volume> volumes, final int numberOfMountPointCalculations, final IssueHandler issueHandler)
        throws CalculationExecutionException, InterruptedException
    {
        // Configured metadata items are stored before the meta mount is scanned, so they can be
        // part of its contents.
        for (final MetaDataItem item : configuration.getMetaDataItems())
        {
            storeMetaData(item);
            LOGGER.debug("Stored file [{}]: {} bytes", item.getPath(), item.getData().length);
        }

        final TreePath metaPath = backupContext.getMetaPath();

        final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

        // The selection includes only metaPath, in the PrimaryFeature layer.
        editor.getLayerEditor(Authority.PrimaryFeature).includeNode(metaPath);

        final BasicSelectionModel selectionModel = editor.build();

        final List<MountPointCalculation<BackupProgress, BackupResult>> mountPointCalculations = new ArrayList<>(1);

        // Forwards every issue to the caller's handler. Only fatal and error issues are logged as
        // errors and warnings as warnings; other levels are not logged.
        IssueHandler loggingIssueHandler = issue -> {
            issueHandler.handle(issue);
            switch (issue.getLevel()) {
                case fatal:
                case error:
                    LOGGER.error(issue.format(strRes));
                    break;
                case warning:
                    LOGGER.warn(issue.format(strRes));
                    break;
                default:
                    break;
            }
        };

        final Volume metaVolume = getClosestMatchingVolume(storageSystem, loggingIssueHandler, volumes, metaPath);

        // Fails with a NullPointerException when no volume matches and metaPath is not a network
        // path.
        Preconditions.checkNotNull(metaVolume);

        final Optional<TreePath> previousMetaPath = getPreviousMetaPath();

        final ScanSelectionModel scanSelectionModel =
            new ScanSelectionModel(selectionModel, BasicSelectionModel.EMPTY);

        // The meta mount uses an empty component check and a customizer built from the previous
        // and current meta paths. Calling createMountPointAccumulator here also adds its trackers
        // to the shared lists.
        final MountPointCalculation<BackupProgress, BackupResult> mountPointCalculation =
            createMountPointCalculation(metaVolume, MountType.META, previousMetaPath, metaPath,
                storageSystem.getVolumeEntrySystem(metaVolume, metaPath, Optional.empty()), scanSelectionModel,
                VssComponentCheck.empty(), createMountPointAccumulator(metaVolume, metaPath, scanSelectionModel),
                numberOfMountPointCalculations,
                MetaDataIndexCustomizer.create(previousMetaPath, metaPath));

        mountPointCalculations.add(mountPointCalculation);

        return Optional.of(new VolumeMountsCalculation<>(metaVolume,tracker,mountPointCalculations));
    }

    @Override
    protected Set<Device> getDeviceSet(final Iterable<Volume> volumes)
    {
        // Copies the superclass set before adding, so the removed sentinel is acquirable alongside
        // the real devices.
        final Set<Device> deviceSet = Sets.newHashSet(super.getDeviceSet(volumes));
        deviceSet.add(removedMountPointDevice);
        return deviceSet;
    }

    @Override
    protected Iterable<Device> getDevicesToAcquireForVolume(final Volume volume)
    {
        // Missing is tested first, so a volume in both sets gets only the missing sentinel.
        if (missingVolumes.contains(volume))
        {
            return Collections.singleton(missingMountPointDevice);
        }
        else if (removedVolumes.contains(volume))
        {
            return Collections.singleton(removedMountPointDevice);
        }
        else
        {
            return super.getDevicesToAcquireForVolume(volume);
        }
    }

    @Override
    protected IndexCustomizer getMountPointIndexCustomizer(final TreePath mountPoint)
    {
        // Every mount point gets the same customizer given at construction; the argument is
        // ignored.
        return indexCustomizer;
    }

    @Override
    protected MountPointInclusionRootBackupCalculation createMountPointCalculation(
        final Volume volume, final MountType mountType,
        final Optional<TreePath> previousMountPoint, final TreePath mountPoint, final TreeEntrySystem entrySystem, final ScanSelectionModel scanSelectionModel,
        final VssComponentCheck componentCheck, final BackupAccumulator accumulator,
        final int numberOfMountPointCalculations, final IndexCustomizer indexCustomizer)
    {
        // Throws IllegalArgumentException for a mount point path with no elements.
        Preconditions.checkArgument(mountPoint.getElementCount() >= 1);

        // Each calculation gets a fresh random id. The accumulator is tagged with it, and it is
        // passed to the output together with the previous mount's id.
        final UUID mountId = UUID.randomUUID();

        accumulator.setMountType(mountType);
        accumulator.setMountId(mountId);

        final MountInput mountInput = volume.getMountInput(mountPoint);

        // Built from the last backup and the previous mount point, if any, and given the
        // accumulator. Its mount id ties the new output to the prior backup of this mount.
        final PreviousBackupMount previousBackupMount = previousBackupMountFactory.createBackupMount(
            lastBackupInfo, previousMountPoint, accumulator);

        final MountPointBackupOutput mountPointBackupOutput =
            mountPointOutputFactory.openOutput(volume, mountPoint, mountId, previousBackupMount.getMountId());

        final BackupOfflineChangeEventFactory offlineChangeEventFactory =
            new BackupOfflineChangeEventFactory(strRes);

        final BackupMountPointScanner scanner = createScanner(entrySystem,scanSelectionModel);

        return new MountPointInclusionRootBackupCalculation(securityServiceProvider, mountPoint,
            backupExtraMode, scanner, scanSelectionModel, componentCheck,
            accumulator, mountInput, mountPointBackupOutput, previousBackupMount,
            cancellationToken, startedMountPointCount, numberOfMountPointCalculations, strRes,
            indexCustomizer, offlineChangeEventFactory,
            configuration.getNetworkCredentialsManager(),
            configuration.getLocalNetworkConfigurationService());
    }

    private BackupMountPointScanner createScanner(final TreeEntrySystem entrySystem,
        final ScanSelectionModel scanSelectionModel)
    {
        // The entry system is wrapped in an offline view only when the offline inclusion model has
        // inclusion roots. Otherwise the scanner reads the entry system directly.
        return new BackupMountPointScanner(
            scanSelectionModel.getOfflineInclusionModel().hasInclusionRoots() ?
                new BackupOfflineTreeEntrySystem(strRes,
                    scanSelectionModel.getOfflineInclusionModel(), entrySystem) :
                entrySystem,strRes);
    }
}
