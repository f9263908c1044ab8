/*
 * Bundles the settings, flags and collaborators of one backup run, fixed at construction, and
 * serves them through the BackupTaskConfiguration getters. Not every answer is a stored value:
 * retry count, retry delay and scan parallelism are read from the connection parameters on each
 * call, scan services and selection customizers pass through to the nested ScanConfiguration, and
 * local-copy status is asked of the local copy factory. createBackupCalculator joins the stored
 * settings with the per-run arguments to build a scan calculator, then wraps it in an executor
 * together with a fresh progress tracker. The ScanConfiguration setters are the only way this
 * class changes state after construction, and that state lives in the ScanConfiguration object,
 * not in any field here.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.ProgressTracker;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupContextFactory;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupHistory;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.PreviousBackupMountService;
import com.jalvelio.backup.calculator.BackupCalculatorExecutor;
import com.jalvelio.backup.calculator.BackupCalculatorExecutorFactory;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.backup.localcopy.LocalCopyBackupFactory;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dump.DumpService;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.service.backup.BackupConnectionParameters;
import com.jalvelio.service.backup.BackupDownloadService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.backup.PatchOpenFilesMode;
import com.talrotro.archiving.backup.RehydrationServiceBackupInstaller;
import com.talrotro.telemetry.TelemetrySession;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Cohesive backup configuration object.
 */
class BackupConfiguration implements BackupTaskConfiguration {
    /**
     * Handed out unchanged by getSettingStore; no method in this class reads a setting from it.
     */
    private final SettingStore settingStore;
    /**
     * Returned by getStorageSystem. A caller of createBackupCalculator supplies its own
     * StorageSystem, so the instance given to the scan calculator need not be this one.
     */
    private final StorageSystem storageSystem;
    private final List<DumpService> dumpServices;
    /**
     * Asked for a new scan calculator on every createBackupCalculator call and used nowhere else.
     */
    private final BackupScanCalculatorFactory scanCalculatorFactory;
    /**
     * Holds the scan services and selection customizers. Four methods of this class forward to it,
     * and the two setters change state only there.
     */
    private final ScanConfiguration scanConfiguration;
    /**
     * The same instance is returned by getBackupLocationFactory and passed into each scan
     * calculator, so both paths work with one factory.
     */
    private final BackupLocationFactory backupLocationFactory;
    private final BackupContextFactory backupContextFactory;
    /**
     * Read by isFullBackup and, through it, by isFullSnapshotBackup, so this single flag decides
     * both answers.
     */
    private final boolean fullBackup;
    /**
     * Only returned by isVssEnabled; createBackupCalculator does not pass it to the scan
     * calculator.
     */
    private final boolean vssEnabled;
    /**
     * Together with patchOpenFilesMode, this reaches the scan calculator only, through the private
     * getters; no public method returns either value.
     */
    private final BackupExtraMode backupExtraMode;
    private final PatchOpenFilesMode patchOpenFilesMode;
    private final BackupFinder backupFinder;
    private final BackupDownloadService backupDownloadService;
    /**
     * Stored without a range check and returned as given, so a zero or negative value reaches
     * callers unchanged.
     */
    private final int smallFileThreshold;
    private final List<Feature> features;
    private final Set<MetaDataItem> metaDataItemSet;
    /**
     * Used once per createBackupCalculator call to create a mount from that call's backup context
     * and base backup info. The result goes straight into the new scan calculator.
     */
    private final PreviousBackupMountService previousBackupMountService;
    /**
     * Serves two roles: it is returned by getLocalCopyBackupContext and queried for a path by
     * isLocalCopyBackup.
     */
    private final LocalCopyBackupFactory localCopyBackupFactory;
    private final BackupHistory backupHistory;
    private final PreviousBackupFinderService previousBackupFinderService;
    /**
     * Backs getMaximumRetryCount, getRetryDelayInMillis and the scan executor's concurrency, and
     * is also returned whole by getBackupConnectionParameters.
     */
    private final BackupConnectionParameters backupConnectionParameters;
    /**
     * Stored apart from totalStageCount. The class does not relate the flag to the count, so each
     * getter returns its own value exactly as given.
     */
    private final boolean stagedBackup;
    private final int totalStageCount;
    private final StagedBackupLoggerFactory stagedBackupLoggerFactory;
    private final BackupTask.NetworkConnectionManagerFactory networkConnectionManagerFactory;
    /**
     * Builds the executor that createBackupCalculator returns. It receives the new scan calculator
     * and the progress tracker created for it.
     */
    private final BackupCalculatorExecutorFactory backupCalculatorExecutorFactory;
    private final RehydrationServiceBackupInstaller rehydrationServiceBackupInstaller;

    /**
     * References are stored unchecked. A null for a collaborator surfaces only when the matching
     * getter result or createBackupCalculator uses it.
     */
    BackupConfiguration(SettingStore settingStore,
                        StorageSystem storageSystem,
                        List<Feature> features,
                        List<DumpService> dumpServices,
                        BackupScanCalculatorFactory scanCalculatorFactory,
                        ScanConfiguration scanConfiguration,
                        BackupLocationFactory backupLocationFactory,
                        BackupContextFactory backupContextFactory,
                        boolean fullBackup,
                        boolean vssEnabled,
                        BackupExtraMode backupExtraMode,
                        PatchOpenFilesMode patchOpenFilesMode,
                        BackupFinder backupFinder,
                        BackupDownloadService backupDownloadService,
                        int smallFileThreshold,
                        Set<MetaDataItem> metaDataItemSet,
                        PreviousBackupMountService previousBackupMountService,
                        LocalCopyBackupFactory localCopyBackupFactory,
                        BackupHistory backupHistory,
                        PreviousBackupFinderService previousBackupFinderService,
                        BackupConnectionParameters backupConnectionParameters,
                        boolean stagedBackup,
                        int totalStageCount,
                        StagedBackupLoggerFactory stagedBackupLoggerFactory,
                        BackupTask.NetworkConnectionManagerFactory networkConnectionManagerFactory,
                        BackupCalculatorExecutorFactory backupCalculatorExecutorFactory,
                        RehydrationServiceBackupInstaller rehydrationServiceBackupInstaller) {
        // Each collection field keeps the caller's reference rather than a copy, so later changes
        // the caller makes to those lists or that set appear in the getter results.
        this.settingStore = settingStore;
        this.storageSystem = storageSystem;
        this.features = features;
        this.dumpServices = dumpServices;
        this.scanCalculatorFactory = scanCalculatorFactory;
        this.scanConfiguration = scanConfiguration;
        this.backupLocationFactory = backupLocationFactory;
        this.backupContextFactory = backupContextFactory;
        this.fullBackup = fullBackup;
        this.vssEnabled = vssEnabled;
        this.backupExtraMode = backupExtraMode;
        this.patchOpenFilesMode = patchOpenFilesMode;
        this.backupFinder = backupFinder;
        this.backupDownloadService = backupDownloadService;
        this.smallFileThreshold = smallFileThreshold;
        this.metaDataItemSet = metaDataItemSet;
        this.previousBackupMountService = previousBackupMountService;
        this.localCopyBackupFactory = localCopyBackupFactory;
        this.backupHistory = backupHistory;
        this.previousBackupFinderService = previousBackupFinderService;
        this.backupConnectionParameters = backupConnectionParameters;
        this.stagedBackup = stagedBackup;
        this.totalStageCount = totalStageCount;
        this.stagedBackupLoggerFactory = stagedBackupLoggerFactory;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
        this.backupCalculatorExecutorFactory = backupCalculatorExecutorFactory;
        this.rehydrationServiceBackupInstaller = rehydrationServiceBackupInstaller;
    }

    @Override
    public SettingStore getSettingStore() {
        return settingStore;
    }

    @Override
    public BackupFinder getBackupFinder() {
        return backupFinder;
    }

    @Override
    public boolean isFullBackup() {
        return fullBackup;
    }

    @Override
    public boolean isVssEnabled() {
        return vssEnabled;
    }

    @Override
    public List<Feature> getFeatures() {
        return features;
    }

    @Override
    public List<DumpService> getDumpServices() {
        return dumpServices;
    }

    @Override
    public BackupLocationFactory getBackupLocationFactory() {
        return backupLocationFactory;
    }

    @Override
    public BackupContextFactory getBackupContextFactory() {
        return backupContextFactory;
    }

    /**
     * Private getters from here on feed only createBackupCalculator and are not part of
     * BackupTaskConfiguration.
     */
    private BackupExtraMode getBackupExtraMode() {
        return backupExtraMode;
    }

    private PatchOpenFilesMode getPatchOpenFilesMode() {
        return patchOpenFilesMode;
    }

    /**
     * Retry values are read from the connection parameters on every call, not copied at
     * construction.
     */
    @Override
    public int getMaximumRetryCount() {
        return backupConnectionParameters.getMaximumRetryCount();
    }

    @Override
    public long getRetryDelayInMillis() {
        return backupConnectionParameters.getRetryDelayInMillis();
    }

    /**
     * The scan parallelism limit is the connection parameters' maximum concurrent devices, so both
     * limits change together.
     */
    private int getMaximumConcurrentScans() {
        return backupConnectionParameters.getMaximumConcurrentDevices();
    }

    @Override
    public int getSmallFileThreshold() {
        return smallFileThreshold;
    }

    @Override
    public StorageSystem getStorageSystem() {
        return storageSystem;
    }

    @Override
    public BackupDownloadService getBackupDownloadService() {
        return backupDownloadService;
    }

    @Override
    public BackupTask.NetworkConnectionManagerFactory getNetworkConnectionManagerFactoryForBackupTask() {
        return networkConnectionManagerFactory;
    }

    @Override
    public Set<MetaDataItem> getMetaDataItemSet() {
        return metaDataItemSet;
    }

    /**
     * Scan-related services are delegated to the ScanConfiguration, so this class returns whatever
     * instance that object currently holds.
     */
    @Override
    public FeatureStatsAccumulatorService getFeatureStatsAccumulatorService() {
        return scanConfiguration.getFeatureStatsAccumulatorService();
    }

    @Override
    public FileRedirectTracker getFileRedirectTracker() {
        return scanConfiguration.getFileRedirectTracker();
    }

    private PreviousBackupMountService getPreviousBackupMountService() {
        return previousBackupMountService;
    }

    /**
     * Returns the stored factory itself, the same object isLocalCopyBackup asks for a path, and
     * not a context built from it.
     */
    @Override
    public LocalCopyBackupFactory getLocalCopyBackupContext() {
        return localCopyBackupFactory;
    }

    @Override
    public BackupHistory getBackupHistory() {
        return backupHistory;
    }

    @Override
    public PreviousBackupFinderService getPreviousBackupFinderService() {
        return previousBackupFinderService;
    }

    @Override
    public BackupConnectionParameters getBackupConnectionParameters() {
        // This is the same object whose values the retry getters and the scan concurrency read, so
        // callers see identical numbers whichever route they take.
        return backupConnectionParameters;
    }

    @Override
    public boolean isStagedBackup() {
        return stagedBackup;
    }

    @Override
    public int getTotalStageCount() {
        // Returned as stored. Nothing here checks it against isStagedBackup or requires it to be
        // positive.
        return totalStageCount;
    }

    @Override
    public StagedBackupLoggerFactory getStagedBackupLoggerFactory() {
        return stagedBackupLoggerFactory;
    }

    @Override
    public RehydrationServiceBackupInstaller getRehydrationServiceBackupInstaller() {
        return rehydrationServiceBackupInstaller;
    }

    /**
     * The storageSystem parameter shadows the field of the same name, and the calculator is built
     * with the parameter, not the field. Several parameters are accepted only to satisfy the
     * interface signature and are not passed on.
     */
    @Override
    public BackupCalculatorExecutor createBackupCalculator(
            TelemetrySession telemetrySession,
            IssueHandler issueHandler,
            StorageSystem storageSystem,
            Function<SelectionModel, VolumeCheck> volumeChecksFunction,
            MountPointBackupMountOutputControlFactory mountPointOutputFactory,
            Optional<BackupInfo> lastBackupInfo,
            SecurityServiceProvider securityServiceProvider,
            BackupContext backupContext,
            CancellationToken cancellationToken,
            IndexCustomizer indexCustomizer,
            NetworkConnectionManager networkConnectionManager,
            TaskProgressStageInfo taskProgressStageInfo,
            String snapshotPath,
            BaseBackupInfo baseBackupInfo,
            StatusText statusText,
            HardLinkSupport hardLinkSupport,
            BackupEntryScanSettings backupEntryScanSettings,
            Function<TreePath, TreePath> importRedirectionFunction,
            TreeWalkerFactory treeWalkerFactory,
            BackupDate backupDate) {

        // One tracker instance must reach both the scan calculator and the executor. The scan
        // calculator reports into it, and the executor reads from it, so two separate instances
        // would leave the executor's progress unchanged.
        ProgressTracker<BackupProgress> progressTracker = new ProgressTracker<>();
        // The executor factory receives the scan calculator and the same tracker. Each call builds
        // a new calculator and does not reuse any earlier one.
        return backupCalculatorExecutorFactory.create(scanCalculatorFactory.createScanCalculator(
                telemetrySession,
                getBackupExtraMode(),
                getPatchOpenFilesMode(),
                issueHandler,
                storageSystem,
                volumeChecksFunction,
                mountPointOutputFactory,
                lastBackupInfo,
                backupContext,
                cancellationToken,
                indexCustomizer,
                new ScanExecutorServiceFactory(getMaximumConcurrentScans()),
                new ScanCompletionServiceFactory(),
                getPreviousBackupMountService().create(backupContext, baseBackupInfo),
                networkConnectionManager,
                baseBackupInfo,
                progressTracker,
                taskProgressStageInfo,
                statusText,
                backupLocationFactory,
                isLocalCopyBackup(),
                importRedirectionFunction,
                backupDate),
                progressTracker);
    }

    /**
     * Customizers go straight to the ScanConfiguration. Calling this again replaces what that
     * object holds rather than adding to it here.
     */
    @Override
    public void setFileSelectionModelCustomizers(Iterable<SelectionModelCustomizer> fileSelectionModelCustomizers) {
        scanConfiguration.setFileSelectionModelCustomizers(fileSelectionModelCustomizers);
    }

    @Override
    public void setOfflineSelectionModelCustomizers(Iterable<SelectionModelCustomizer> offlineSelectionModelCustomizers) {
        // Offline customizers go through a separate ScanConfiguration method from the file
        // customizers, and this class keeps a copy of neither.
        scanConfiguration.setOfflineSelectionModelCustomizers(offlineSelectionModelCustomizers);
    }

    /**
     * A backup counts as a local copy exactly when the local copy factory has a path.
     */
    @Override
    public boolean isLocalCopyBackup() {
        // Evaluated again on each call, and createBackupCalculator calls it once per calculator.
        // For example, a factory whose getLocalCopyPath gives a present Optional yields true, and
        // an empty Optional yields false.
        return localCopyBackupFactory.getLocalCopyPath().isPresent();
    }

    /**
     * No separate flag exists: a full snapshot backup is the same as a full backup.
     */
    @Override
    public boolean isFullSnapshotBackup() {
        return isFullBackup();
    }

    /**
     * Scan-related state that can be mutated after construction, kept behind an interface so this
     * class itself holds no customizers.
     */
    interface ScanConfiguration {
        /**
         * Backs getFeatureStatsAccumulatorService, so whatever instance an implementation returns
         * here is what BackupTaskConfiguration callers receive.
         */
        FeatureStatsAccumulatorService getFeatureStatsAccumulatorService();

        FileRedirectTracker getFileRedirectTracker();

        /**
         * Receives the Iterable exactly as it was passed to setFileSelectionModelCustomizers, with
         * no copying or null check in between.
         */
        void setFileSelectionModelCustomizers(Iterable<SelectionModelCustomizer> fileSelectionModelCustomizers);

        /**
         * Receives the offline customizers unchanged from setOfflineSelectionModelCustomizers. It
         * is kept apart from the file customizers, so an implementation can hold the two kinds
         * separately.
         */
        void setOfflineSelectionModelCustomizers(Iterable<SelectionModelCustomizer> offlineSelectionModelCustomizers);
    }
}
