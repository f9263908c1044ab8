/*
 * Declares the contract for one backup run's configuration. Most members are accessors that hand
 * out services, factories, flags and numeric limits. The rest are one method that builds a
 * BackupCalculatorExecutor and two setters for selection customizers, so an instance can still
 * change after configure returns it. createBackupCalculator takes its storage system, network
 * connection manager and other collaborators as arguments rather than reading them from this
 * interface's own getters.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.agentservice.cbt.CbtFeature;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupContextFactory;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupHistory;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.calculator.BackupCalculatorExecutor;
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
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.service.backup.BackupConnectionParameters;
import com.jalvelio.service.backup.BackupDownloadService;
import com.jalvelio.settings.SettingStore;
import com.talrotro.archiving.backup.RehydrationServiceBackupInstaller;
import com.talrotro.telemetry.TelemetrySession;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Per-run settings and collaborators returned by BackupTaskConfigurationProvider.configure. Being
 * a CbtFeature.BackupConfiguration, it can also be handed wherever that type is expected.
 */
interface BackupTaskConfiguration extends CbtFeature.BackupConfiguration {
    RehydrationServiceBackupInstaller getRehydrationServiceBackupInstaller();

    /**
     * Returns the factory type nested in BackupTask rather than a NetworkConnectionManager.
     * createBackupCalculator and the scan calculator factory both take an already built manager.
     */
    BackupTask.NetworkConnectionManagerFactory getNetworkConnectionManagerFactoryForBackupTask();

    /**
     * The scan calculator factory takes a staged flag as its own boolean parameter, and
     * getStagedBackupLoggerFactory below supplies the matching logger factory.
     */
    boolean isStagedBackup();

    BackupLocationFactory getBackupLocationFactory();

    BackupContextFactory getBackupContextFactory();

    /**
     * createBackupCalculator also takes a StorageSystem argument, so the caller decides whether
     * this instance or another one is used for a given calculator.
     */
    StorageSystem getStorageSystem();

    BackupHistory getBackupHistory();

    /**
     * The maximum retry count pairs with the delay below. The delay is in milliseconds.
     */
    int getMaximumRetryCount();

    /**
     * Convert with TimeUnit.MILLISECONDS or Duration.ofMillis before use. For example, 1500 means
     * a pause of one and a half seconds, not 1500 seconds.
     */
    long getRetryDelayInMillis();

    PreviousBackupFinderService getPreviousBackupFinderService();

    /**
     * Returns a LocalCopyBackupFactory, which is a factory type rather than a context object.
     */
    LocalCopyBackupFactory getLocalCopyBackupContext();

    BackupConnectionParameters getBackupConnectionParameters();

    int getTotalStageCount();

    int getSmallFileThreshold();

    BackupDownloadService getBackupDownloadService();

    StagedBackupLoggerFactory getStagedBackupLoggerFactory();

    BackupFinder getBackupFinder();

    boolean isFullBackup();

    boolean isVssEnabled();

    List<DumpService> getDumpServices();

    List<Feature> getFeatures();

    SettingStore getSettingStore();

    /**
     * Being a Set, it holds each MetaDataItem at most once, by equals.
     */
    Set<MetaDataItem> getMetaDataItemSet();

    FeatureStatsAccumulatorService getFeatureStatsAccumulatorService();

    FileRedirectTracker getFileRedirectTracker();

    /**
     * Takes the same redirectionFunction and backupDate shapes as the scan calculator factory. It
     * adds the security provider, backup name, hard-link support, scan settings and tree walker
     * factory.
     */
    BackupCalculatorExecutor createBackupCalculator(TelemetrySession telemetrySession,
                                                     IssueHandler issueHandler,
                                                     StorageSystem storageSystem,
                                                     Function<SelectionModel, VolumeCheck> volumeCheckFunction,
                                                     MountPointBackupMountOutputControlFactory mountOutputControlFactory,
                                                     Optional<BackupInfo> backupInfo, SecurityServiceProvider securityServiceProvider,
                                                     BackupContext backupContext, CancellationToken cancellationToken,
                                                     IndexCustomizer indexCustomizer,
                                                     NetworkConnectionManager networkConnectionManager,
                                                     TaskProgressStageInfo taskProgressStageInfo, String backupName,
                                                     BaseBackupInfo baseBackupInfo, StatusText statusText, HardLinkSupport hardLinkSupport,
                                                     BackupEntryScanSettings scanSettings,
                                                     Function<TreePath, TreePath> redirectionFunction,
                                                     TreeWalkerFactory treeWalkerFactory,
                                                     BackupDate backupDate);

    /**
     * These two setters are the only mutators here. They run on a configuration after configure
     * has produced it, and they keep file and offline selection customizers apart.
     */
    void setFileSelectionModelCustomizers(Iterable<SelectionModelCustomizer> fileSelectionModelCustomizers);

    /**
     * Accepts any Iterable, so a List, a Set or an empty collection all fit the signature. Whether
     * the implementation copies it or keeps the reference is not fixed here.
     */
    void setOfflineSelectionModelCustomizers(Iterable<SelectionModelCustomizer> offlineSelectionModelCustomizers);
}
