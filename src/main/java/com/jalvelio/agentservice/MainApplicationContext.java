/*
 * Assembles the service's Spring application context: it imports the feature configurations, scans
 * a set of packages and defines the beans that tie shared services together. The shared services
 * include the string resource, file service, object mapper, storage system service and
 * SecureRandom, and they feed registries, selection and restore factories, keyring handling and a
 * local Jetty web server. Beans here mostly get their collaborators by calling sibling @Bean
 * methods, which the @Configuration proxy answers with the one shared instance. Optional service
 * lists are injected into fields and handed to registries, and OS conditions pick per-platform
 * variants. Many beans return lambdas that read the current setting store on every call, while the
 * web server reads its host and port once, persists the address and then chains host-header
 * checks, API docs, the web API and static files.
 */
package com.jalvelio.agentservice;

import com.jalvelio.BackupModuleConfig;
import com.jalvelio.TransportKeyProvider;
import com.jalvelio.agentframework.core.ClientEditionService;
import com.jalvelio.agentservice.account.AccountConfig;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.analysis.AnalysisConfig;
import com.jalvelio.agentservice.backup.browse.BackupBrowseConfig;
import com.jalvelio.agentservice.backup.post.PostBackupConfig;
import com.jalvelio.agentservice.backup.stored.BackupConfig;
import com.jalvelio.agentservice.backup.stored.BackupsService;
import com.jalvelio.agentservice.backupset.BackupSetConfig;
import com.jalvelio.agentservice.backupset.BackupSetIO;
import com.jalvelio.agentservice.backupset.BackupSetServiceImpl;
import com.jalvelio.agentservice.brand.BrandConfig;
import com.jalvelio.agentservice.cbt.CbtConfig;
import com.jalvelio.agentservice.cleanup.FileServices;
import com.jalvelio.agentservice.cleanup.JreCleanupTask;
import com.jalvelio.agentservice.cleanup.UpdaterCleanupTask;
import com.jalvelio.agentservice.cloud.ClientUserAgentProvider;
import com.jalvelio.agentservice.cloud.CloudConfig;
import com.jalvelio.agentservice.collector.LegacyNetworkVolumeManager;
import com.jalvelio.agentservice.converters.ExclusionsLegacyConverterImpl;
import com.jalvelio.agentservice.debug.DebugConfig;
import com.jalvelio.agentservice.defaults.DefaultsConfig;
import com.jalvelio.agentservice.filesystem.FileSystemConfig;
import com.jalvelio.agentservice.filtermodel.FilterModelLoader;
import com.jalvelio.agentservice.insight.InsightScanConfig;
import com.jalvelio.agentservice.localcopy.LocalCopyRollupConfig;
import com.jalvelio.agentservice.locations.MoveLocationsConfig;
import com.jalvelio.agentservice.logging.LoggingConfig;
import com.jalvelio.agentservice.network.NetworkConfig;
import com.jalvelio.agentservice.restart.RestartConfig;
import com.jalvelio.agentservice.schedule.BackupScheduler;
import com.jalvelio.agentservice.selection.SelectionModelEditorCreator;
import com.jalvelio.agentservice.selectionmodel.ProfiledContentSelectionModelConfiguratorFactory;
import com.jalvelio.agentservice.selectionmodel.SelectionModelConfig;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorContentSetFactory;
import com.jalvelio.agentservice.service.ServiceConfig;
import com.jalvelio.agentservice.services.AccountService;
import com.jalvelio.agentservice.services.ServicesConfig;
import com.jalvelio.agentservice.settings.SettingsConfig;
import com.jalvelio.agentservice.size.SizeConfig;
import com.jalvelio.agentservice.snapshot.SnapshotConfig;
import com.jalvelio.agentservice.stub.ArchivingTaskConfig;
import com.jalvelio.agentservice.tasks.MemoryManager;
import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.agentservice.tasks.TaskTracker;
import com.jalvelio.agentservice.tasks.TasksConfig;
import com.jalvelio.agentservice.update.UpdateConfig;
import com.jalvelio.app.VersionService;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.LocalCopyMetadataService;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.capita.CapitaFeatureConfig;
import com.jalvelio.capita.common.SqlServerConnectionFactory;
import com.jalvelio.cleanup.CleanupConfig;
import com.jalvelio.cleanup.services.JreCleanupService;
import com.jalvelio.cleanup.services.UpdaterCleanupService;
import com.jalvelio.cloud.ClientUserAgent;
import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.backuppayload.BackupPayloadConfig;
import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.cloud.sync.LastOnlineBackupSyncTokenConfiguration;
import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.CommonsConfig;
import com.jalvelio.common.CredentialsService;
import com.jalvelio.common.NetworkService;
import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.brand.BrandInformationModel;
import com.jalvelio.common.brand.BrandedApplicationInfo;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.feature.FeatureConfig;
import com.jalvelio.common.feature.FeatureRegistry;
import com.jalvelio.common.file.FileSelectionRegistry;
import com.jalvelio.common.file.FileSelectionService;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.meta.MetaDataServiceRegistry;
import com.jalvelio.common.path.PathService;
import com.jalvelio.common.shell.ShellConfig;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.time.TimeService;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.tunnel.TunnelConfig;
import com.jalvelio.common.tunnel.TunnelConnectionRegistry;
import com.jalvelio.common.utils.XmlParserUtils;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.config.NotOsxCondition;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.OsxCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.config.X86Condition;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.disk.cache.ScanEntryCacheFactory;
import com.jalvelio.disk.cache.ScanEntryCacheSettings;
import com.jalvelio.disk.cache.ScanEntryDiskCachePath;
import com.jalvelio.dto.keyring.KeyModel;
import com.jalvelio.dump.DumpService;
import com.jalvelio.dump.DumpServiceRegistry;
import com.jalvelio.agentservice.host.Host;
import com.jalvelio.cloud.HostInfo;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.keyring.KeyringConfig;
import com.jalvelio.keyring.KeyringGenerator;
import com.jalvelio.keyring.KeyringIO;
import com.jalvelio.keyring.KeyringWriter;
import com.jalvelio.keyring.KeyringWriterImpl;
import com.jalvelio.layout.LayoutReaderFactory;
import com.jalvelio.layout.Os;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.localcopy.LocalCopyConfig;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.messages.eventlog.WindowsEventLogMessenger;
import com.jalvelio.messages.eventlog.WindowsEventLogService;
import com.jalvelio.network.LinuxNetworkService;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.network.NetworkConnectionMangerServiceFactory;
import com.jalvelio.network.OsxNetworkService;
import com.jalvelio.platform.PlatformInfoFactory;
import com.jalvelio.network.PlatformTunnelConfig;
import com.jalvelio.network.PlatformTunnelManager;
import com.jalvelio.network.win32.Win32NetworkService;
import com.jalvelio.process.win32.WindowsProcessService;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.restore.FilesRestoreScanConfigurationScenarioFactory;
import com.jalvelio.restore.RestoreNetworkConnectionFactory;
import com.jalvelio.restore.snapshot.SnapshotPayloadInputFactory;
import com.jalvelio.retries.RetriesConfig;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactoryImpl;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.security.SettingsProtectionService;
import com.jalvelio.security.SettingsProtectionServiceFactory;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.PlatformFeaturesConfig;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.restore.VssRestoreScanConfigurationScenarioFactory;
import com.jalvelio.service.network.NetworkCredentialsMangerService;
import com.jalvelio.service.network.NetworkFeatureService;
import com.jalvelio.restore.RestoreNetworkConnectionService;
import com.jalvelio.service.restore.RestoreNetworkConnectionServiceImpl;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.jalvelio.service.cbtvss.CbtVssConfig;
import com.jalvelio.service.config.DataDirectoriesFactory;
import com.jalvelio.service.config.HostInfoServiceConfig;
import com.jalvelio.service.config.StorageSystemServiceConfig;
import com.jalvelio.service.config.VolumeShadowCopyServiceConfig;
import com.jalvelio.service.config.WindowsEventLogConfig;
import com.jalvelio.service.credentials.CredentialsManagerConfig;
import com.jalvelio.service.email.EmailNotificationFeatureConfig;
import com.jalvelio.service.exclusion.ExclusionConfig;
import com.jalvelio.service.exclusion.ExclusionsFeatureService;
import com.jalvelio.service.exclusion.ExclusionsLegacyConverter;
import com.jalvelio.service.files.NetworkVolumeManager;
import com.jalvelio.service.files.StorageSystemFactory;
import com.jalvelio.service.filters.FilterConfiguration;
import com.jalvelio.service.filters.FilterModelPath;
import com.jalvelio.service.filters.model.FilterIO;
import com.jalvelio.service.filters.model.FilterService;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.fsr.windows.VolumeGuidTransform;
import com.jalvelio.agentservice.host.HostPlatformChecks;
import com.jalvelio.service.insight.ScanAnalysisConfig;
import com.jalvelio.service.installation.InstallationConfig;
import com.jalvelio.service.instantdata.InstantDataConfig;
import com.jalvelio.service.local.DefaultFilesSelectionModelConfiguratorFactory;
import com.jalvelio.service.local.LocalFeatureConfig;
import com.jalvelio.service.local.copy.LocalCopyOpenBackupFactoryService;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.service.locations.BackupSetLocation;
import com.jalvelio.service.locations.DataLocation;
import com.jalvelio.service.locations.ExclusionsLocation;
import com.jalvelio.service.locations.LocalCopyAccountLocation;
import com.jalvelio.service.locations.LockDownLocation;
import com.jalvelio.service.locations.ProfiledLockDownLocation;
import com.jalvelio.service.locations.ProfiledUserSettingsLocation;
import com.jalvelio.service.locations.UserSettingsLocation;
import com.jalvelio.service.network.NetworkFeatureConfig;
import com.jalvelio.service.profile.ProfileConfig;
import com.jalvelio.service.proxy.ProxyConfig;
import com.jalvelio.service.proxy.ProxyModelFeatureService;
import com.jalvelio.service.remote.RemoteTunnelConfig;
import com.jalvelio.service.remote.RemoteTunnelFeature;
import com.jalvelio.service.remote.RemoteTunnelService;
import com.jalvelio.service.report.ReportConfig;
import com.jalvelio.service.restore.RestoreConfig;
import com.jalvelio.service.script.ScriptFeatureConfig;
import com.jalvelio.service.selectionmodel.SelectionModelContentSetFileConfigImpl;
import com.jalvelio.service.selectionmodel.SpecialPathResolverProvider;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.SystemSelectionModelEditorContentSetFactory;
import com.jalvelio.service.selectionmodel.WindowsSystemModelLoader;
import com.jalvelio.service.fsr.linux.LinuxFsrFeatureConfig;
import com.jalvelio.service.schedule.ScheduleConfig;
import com.jalvelio.service.config.ApplicationPath;
import com.jalvelio.service.local.copy.LocalCopyBaseFinder;
import com.jalvelio.service.speed.SpeedTestConfig;
import com.jalvelio.service.tasks.SleepPreventingContextFactory;
import com.jalvelio.service.tasks.TaskLogConfig;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.jalvelio.service.tasks.TaskNoLogConfigurationFactory;
import com.jalvelio.service.telemetry.ApplicationTelemetryConfig;
import com.jalvelio.service.templates.TemplateEngineConfig;
import com.jalvelio.service.throttle.ThrottleConfig;
import com.jalvelio.service.treepath.TreePathConfig;
import com.jalvelio.service.vss.VssServiceRegistry;
import com.jalvelio.service.wib.WindowsImageBackupConfig;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.app.AppLayout;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.common.app.ApplicationInfoParser;
import com.jalvelio.shared.progress.ProgressConfig;
import com.jalvelio.shared.settings.AsyncStreamProcessingEnabledSetting;
import com.jalvelio.shared.settings.AsyncStreamProcessingSizeThresholdSetting;
import com.jalvelio.shared.settings.BackupExclusionFiltersSpecSetting;
import com.jalvelio.shared.settings.BackupExclusionFoldersSpecSetting;
import com.jalvelio.shared.settings.DefaultIncludeLocalFilesSetting;
import com.jalvelio.shared.settings.RemoteTunnelAccessDisabledSetting;
import com.jalvelio.shared.settings.RemoteTunnelEnabledSetting;
import com.jalvelio.shared.settings.ScanEntryCacheEnabledSetting;
import com.jalvelio.shared.settings.ScanEntryCacheRangeSizeSetting;
import com.jalvelio.shared.settings.ScanEntryCacheThresholdSetting;
import com.jalvelio.shared.settings.SchedulerActiveSetting;
import com.jalvelio.shared.settings.SchedulerTimeSetting;
import com.jalvelio.shared.settings.SystemTrayBackupFailedSetting;
import com.jalvelio.shared.settings.SystemTrayFailedBackupIdSetting;
import com.jalvelio.shared.settings.SystemTrayMessageLevelSetting;
import com.jalvelio.shared.settings.SystemTrayMessageTextSetting;
import com.jalvelio.shared.settings.SystemTrayMessageTimestampSetting;
import com.jalvelio.shared.settings.WebServerPortSetting;
import com.jalvelio.shared.startup.AppLocations;
import com.jalvelio.shared.system.SystemServiceConfig;
import com.jalvelio.shared.web.LocalWebServerStartedEvent;
import com.jalvelio.shared.web.LocalWebServerStoppedEvent;
import com.jalvelio.shared.web.WebServerAddress;
import com.jalvelio.shared.web.WebServerAddressLocation;
import com.jalvelio.shared.web.WebServerAddressPersistence;
import com.jalvelio.storageplatform.StoragePlatformSettingsConfig;
import com.jalvelio.systemstate.SystemStateConfig;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.validation.RestErrorHandler;
import com.jalvelio.volsnap.VolumeSnapshotDecoratorService;
import com.jalvelio.volsnap.VolumeSnapshotDecoratorServiceRegistry;
import com.jalvelio.vss.RestoreVssComponentService;
import com.jalvelio.vss.RestoreVssComponentServiceRegistry;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssClientFactoryImpl;
import com.jalvelio.vss.VssMetaInputStorageService;
import com.jalvelio.vss.VssRequiredCheck;
import com.jalvelio.vss.local.LocalVssMetaInputStorageService;
import com.jalvelio.vss.model.VssFileDescriptorPathResolver;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssPathResolverProvider;
import com.jalvelio.vss.model.VssTreeModelFactory;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.talrotro.archiving.ArchivingFeatureConfig;
import com.talrotro.host.cpu.x86.CpuIdService;
import com.talrotro.host.cpu.x86.DefaultCpuIdService;
import com.talrotro.host.cpu.x86.MacCpuIdService;
import com.talrotro.meta.MetaDataUtils;
import com.talrotro.network.uwp.UwpConfig;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Psapi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.jetty.compression.server.CompressionConfig;
import org.eclipse.jetty.compression.server.CompressionHandler;
import org.eclipse.jetty.ee11.webapp.WebAppContext;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Factory used by Spring Framework.
 */
@Configuration
@ComponentScan(basePackageClasses = { RestErrorHandler.class, BrandConfig.class, WebServerPortSetting.class,
        com.talrotro.telemetry.TelemetrySessionProvider.class, com.talrotro.volsnap.SnapshotSet.class,
        com.talrotro.locations.LogsLocation.class, WindowsSystemModelLoader.class,
        BackupAccountResolverFactory.class, com.jalvelio.orarman.OracleRmanService.class })
@EnableScheduling
@Import({
        // The imported configurations are registered together with the beans below. Several share
        // a simple name (BackupConfig, LocalCopyConfig, RestoreConfig, CloudConfig), so all but
        // the imported one are written with their full package names. Dropping such a prefix would
        // either clash with the import or silently select a different configuration class.
        AccountConfig.class,
        AnalysisConfig.class,
        ApplicationTelemetryConfig.class,
        ArchivingFeatureConfig.class,
        BackupBrowseConfig.class,
        BackupModuleConfig.class,
        BackupPayloadConfig.class,
        CapitaFeatureConfig.class,
        CleanupConfig.class,
        CloudConfig.class,
        CbtConfig.class,
        SelectionModelConfig.class,
        BackupConfig.class,
        com.jalvelio.agentservice.backup2.BackupConfig.class,
        com.jalvelio.backup.BackupConfig.class,
        LocalCopyConfig.class,
        com.jalvelio.service.backup.BackupConfig.class,
        RestoreConfig.class,
        CredentialsManagerConfig.class,
        InsightScanConfig.class,
        DebugConfig.class,
        DefaultsConfig.class,
        EmailNotificationFeatureConfig.class,
        FeatureConfig.class,
        FileSystemConfig.class,
        FilterConfiguration.class,
        HostInfoServiceConfig.class,
        InstallationConfig.class,
        KeyringConfig.class,
        LastOnlineBackupSyncTokenConfiguration.class,
        com.jalvelio.agentservice.localcopy.LocalCopyConfig.class,
        LocalCopyRollupConfig.class,
        LocalFeatureConfig.class,
        LoggingConfig.class,
        MoveLocationsConfig.class,
        NetworkConfig.class,
        NetworkFeatureConfig.class,
        PlatformFeaturesConfig.class,
        PlatformTunnelConfig.class,
        PostBackupConfig.class,
        ProfileConfig.class,
        ProgressConfig.class,
        ProxyConfig.class,
        RemoteTunnelConfig.class,
        com.jalvelio.agentservice.restore2.RestoreConfig.class,
        RetriesConfig.class,
        ScriptFeatureConfig.class,
        ServiceConfig.class,
        ServicesConfig.class,
        SettingsConfig.class,
        ShellConfig.class,
        SnapshotConfig.class,
        SpeedTestConfig.class,
        StorageSystemServiceConfig.class,
        ArchivingTaskConfig.class,
        SystemServiceConfig.class,
        TaskLogConfig.class,
        TasksConfig.class,
        ThrottleConfig.class,
        TreePathConfig.class,
        UpdateConfig.class,
        UwpConfig.class,
        VolumeShadowCopyServiceConfig.class,
        WindowsImageBackupConfig.class,
        WindowsEventLogConfig.class,
        SizeConfig.class,
        TunnelConfig.class,
        RestartConfig.class,
        SystemStateConfig.class,
        ExclusionConfig.class,
        ReportConfig.class,
        com.jalvelio.cloud.CloudConfig.class,
        TemplateEngineConfig.class,
        BackupSetConfig.class,
        StoragePlatformSettingsConfig.class,
        CbtVssConfig.class,
        CommonsConfig.class,
        ScanAnalysisConfig.class,
        InstantDataConfig.class,
        LinuxFsrFeatureConfig.class,
        ScheduleConfig.class,
})
public class MainApplicationContext
{
    // Records which host info and storage system implementations were injected, and whether the
    // web server address could be persisted.
    private static final Logger LOGGER = LoggerFactory.getLogger(MainApplicationContext.class);

    // Handed to JettyWebApiConfiguration in getWebApiContextHandler, so the web application
    // running inside Jetty can reach the beans of this context.
    @Autowired
    private ApplicationContext applicationContext;
    // Supplies the library folder for the Windows event log service and the locations the updater
    // and JRE cleanup tasks work on.
    @Autowired
    private AppLocations appLocations;
    // Source of the system information that osDetailSupplier turns into an Os, and passed to the
    // VSS path resolvers and the VSS restore scenario factory.
    @Autowired
    private SystemService systemService;
    // Its name is logged when host() builds the Host bean that wraps it.
    @Autowired
    private HostInfoService hostInfoService;
    // The implementation found by injection. The storageSystemService() bean method logs its name
    // and re-exposes it as the primary StorageSystemService, and treePathFactory() and
    // storageSystemFactory() reach it through that method.
    @Autowired
    private StorageSystemService storageSystemService;
    @Autowired
    private NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
    // Shared by the files and the VSS restore scan scenario factories.
    @Autowired
    private RestoreNetworkConnectionFactory restoreNetworkConnectionFactory;
    // With required=false, Spring leaves the empty list in place when no Feature beans exist and
    // replaces it with its own list when some do. The same holds for every optional list below, so
    // the registries built from these fields get a list in either case.
    @Autowired(required = false)
    private List<Feature> features = Lists.newArrayList();
    @Autowired(required = false)
    private List<DumpService> dumpServices = Lists.newArrayList();
    // Windows snapshot decorators; in this class only vssDecoratorServiceRegistry, defined under
    // WindowsCondition, reads them.
    @Autowired(required = false)
    private List<VolumeSnapshotDecoratorService<VssBackupSet>> vssDecoratorServices = Lists.newArrayList();
    // Snapshot decorators for BackupSnapshotSet; in this class only the NotWindowsCondition
    // registry reads them.
    @Autowired(required = false)
    private List<VolumeSnapshotDecoratorService<BackupSnapshotSet>> volumeSnapshotDecoratorServices = Lists.newArrayList();
    // Together with vssServiceCustomizers, this list is all that vssServiceRegistry() registers.
    @Autowired(required = false)
    private List<VssService> vssServices = Lists.newArrayList();
    // Besides the injected beans, versionService() appends the VersionService it builds to this
    // list.
    @Autowired(required = false)
    private List<MetaDataService> metaDataServices = Lists.newArrayList();
    // Handed to KeyringWriterImpl along with the keyring IO.
    @Autowired(required = false)
    private List<CredentialsService> credentialsServices = Lists.newArrayList();
    @Autowired(required = false)
    private List<VssServiceCustomizer> vssServiceCustomizers = Lists.newArrayList();
    @Autowired(required = false)
    private List<FileSelectionService> fileSelectionServices = Lists.newArrayList();
    @Autowired(required = false)
    private List<RestoreVssComponentService> restoreVssComponentServices = Lists.newArrayList();

    // One mapper for the context. Every sibling bean that calls objectMapper() gets this same
    // instance through the configuration proxy, so the layout, keyring, metadata, error and web
    // server address files all share its settings.
    @Bean
    public ObjectMapper objectMapper()
    {
        return new ObjectMapperFactory().createMapper();
    }

    @Bean
    public ThreadPoolTaskScheduler threadPoolTaskScheduler()
    {
        ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
        // Five scheduler threads. Their names are the prefix plus a counter, for example
        // ThreadPoolTaskScheduler1.
        threadPoolTaskScheduler.setPoolSize(5);
        threadPoolTaskScheduler.setThreadNamePrefix(
                "ThreadPoolTaskScheduler");
        return threadPoolTaskScheduler;
    }

    @Bean
    public TaskTracker taskTracker()
    {
        int ttl = 180000; //3mins
        return new TaskTracker(ttl);
    }

    @Bean
    public TaskLogConfigurationFactory taskLogConfigurationFactory()
    {
        // The no-log variant is bound here, so any bean that needs a TaskLogConfigurationFactory
        // receives a TaskNoLogConfigurationFactory.
        return new TaskNoLogConfigurationFactory();
    }

    @Bean
    public FileTesterService fileTesterService(FileService fileService)
    {
        return new FileTesterService(fileService);
    }

    @Bean
    public TaskProcessor taskProcessor(TaskTracker taskTracker, SleepPreventingContextFactory sleepPreventingContextFactory, MemoryManager memoryManager)
    {
        // The tracker passed in is the taskTracker bean with its time-to-live, together with the
        // sleep-preventing context factory and the memory manager from the imported
        // configurations.
        return new TaskProcessor(taskTracker, sleepPreventingContextFactory, memoryManager);
    }

    @Bean
    OsDetailSupplier osDetailSupplier() {
        // The lambda asks systemService for its info on every get(), so the Os is derived at call
        // time rather than once at start-up.
        return () -> Os.from(systemService.getInfo());
    }

    @Bean
    LayoutService layoutService() {
        // The stringResource(), fileService() and objectMapper() calls go through the
        // @Configuration proxy and return the shared singletons, not new objects.
        return new LayoutService(stringResource(), fileService(), objectMapper());
    }

    @Bean
    Supplier<SettingStore> settingsStore(AccountSettingsManager accountSettingsManager)
    {
        // The method reference calls getSettingStore() on every get(), so consumers of this
        // Supplier see the store the manager holds at that moment.
        return accountSettingsManager::getSettingStore;
    }

    @Bean
    public ApplicationStoragePath applicationStoragePath(
            DataLocation dataLocation,
            Supplier<SettingStore> settingStore)
    {
        // Resolved lazily: each getPath() resolves the data location against the store current at
        // that call. A setting that DataLocation reads therefore takes effect without rebuilding
        // this bean.
        return () -> dataLocation.resolvePath(settingStore.get());
    }

    /** The same data folder, for the service features that take it as an ApplicationPath. */
    @Bean
    public ApplicationPath applicationPath(ApplicationStoragePath applicationStoragePath)
    {
        // Delegates on each call rather than copying the path, so ApplicationPath users follow the
        // same store as ApplicationStoragePath users.
        return applicationStoragePath::getPath;
    }

    @Bean
    public DataDirectoriesFactory dataDirectoriesFactory(
            TreePathFactory treePathFactory,
            BackupHistoryLocation backupHistoryPath,
            LocalCopyAccountLocation localCopyAccountLocation)
    {
        // For an optional account id and a store, builds the set of tree paths for the backup
        // history folder and, when it resolves, that account's local copy folder.
        return (accountIdOptional, settingStore) ->
        {
            // ImmutableSet drops a repeated Path and keeps insertion order, with the history path
            // first.
            ImmutableSet.Builder<java.nio.file.Path> builder = ImmutableSet.builder();

            builder.add(backupHistoryPath.resolvePath(settingStore));

            // Added only when an account id is present and the local copy location resolves it to
            // a path. An empty Optional at either step adds nothing, and the set then holds the
            // history folder alone.
            accountIdOptional
                    .flatMap(localCopyAccountLocation::resolvePath)
                    .ifPresent(builder::add);

            // convert each data directory into a tree path of the storage system
            return builder.build().stream()
                    .map(path -> treePathFactory.parse(path.toAbsolutePath().toString()))
                    .collect(Collectors.toSet());
        };
    }

    @Bean
    public FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory(
            NetworkConnectionMangerServiceFactory networkConnectionMangerServiceFactory,
            FileTesterService fileTesterService)
    {
        // Both restore scenario factories share restoreVssPathResolver(), which leaves paths
        // unchanged, and the injected restoreNetworkConnectionFactory.
        return new FilesRestoreScanConfigurationScenarioFactory(
                stringResource(),
                restoreVssPathResolver(),
                networkConnectionMangerServiceFactory,
                restoreNetworkConnectionFactory,
                fileTesterService
        );
    }

    @Bean
    public VssRestoreScanConfigurationScenarioFactory vssRestoreScanConfigurationFactory(
            VolumeShadowCopyService volumeShadowCopyService,
            NetworkConnectionMangerServiceFactory networkConnectionMangerServiceFactory,
            FileTesterService fileTesterService)
    {
        // The VSS variant takes systemService and the volume shadow copy service in addition to
        // what the files variant takes.
        return new VssRestoreScanConfigurationScenarioFactory(stringResource(), systemService, volumeShadowCopyService,
                restoreVssPathResolver(), networkConnectionMangerServiceFactory, restoreNetworkConnectionFactory,
                fileTesterService);
    }

    @Bean
    public VssFileDescriptorPathResolver restoreVssPathResolver()
    {
        // Restore paths pass through untouched. This differs from vssPathResolverProvider below,
        // which rewrites paths through a VolumeGuidTransform built for the given volumes.
        return new VssFileDescriptorPathResolver(
                systemService,
                treePathFactory(),
                path -> path  //identity resolver for restore paths
        );
    }

    @Bean
    public VssPathResolverProvider vssPathResolverProvider()
    {
        // Each call builds a fresh resolver for the given volumes, using the transform from
        // specialPathResolverProvider() for the same volumes.
        return volumes -> new VssFileDescriptorPathResolver(systemService, treePathFactory(), specialPathResolverProvider().create(volumes));
    }

    @Bean
    public SpecialPathResolverProvider specialPathResolverProvider()
    {
        // A new VolumeGuidTransform for each volume set. SelectionModelEditorCreator receives this
        // same provider bean, so backup selection and VSS resolution transform paths alike.
        return volumes -> new VolumeGuidTransform(treePathFactory(), volumes);
    }

    @Bean
    public VssTreeModelFactory vssTreeModelFactory()
    {
        // Component paths are parsed with the storage system's tree path factory.
        return new VssTreeModelFactory(new ComponentPathSupport(treePathFactory()));
    }

    @Bean
    public FileServices fileServices()
    {
        // The cleanup-package FileServices, given to the updater and JRE cleanup tasks. It is a
        // different class from the one returned by commonFileServices() below, despite the same
        // simple name.
        return new FileServices();
    }

    @Bean
    public com.jalvelio.disk.HardLinkSupport hardLinkSupport()
    {
        // A HardLinkSupport shared by every bean that injects it.
        return new com.jalvelio.disk.HardLinkSupport();
    }

    /** Backups and size scans do not log profile inclusions that match nothing on disk. */
    @Bean
    public com.jalvelio.backup.estimation.BackupEntryScanSettings backupEntryScanSettings()
    {
        return new com.jalvelio.backup.estimation.BackupEntryScanSettings(false);
    }

    @Bean
    public com.jalvelio.service.config.VssErrorCheckingService vssErrorCheckingService()
    {
        // Built with no arguments; beans that check VSS errors share this one instance.
        return new com.jalvelio.service.config.VssErrorCheckingService();
    }

    @Bean
    public com.jalvelio.backup.snapshot.GlobalContainerFunctions globalContainerFunctions()
    {
        return new com.jalvelio.backup.snapshot.GlobalContainerFunctions();
    }

    /**
     * No restore defers items to the next reboot: the code holds no tracker that queues them with the
     * system, so an item that would need one fails as it is restored.
     */
    @Bean
    public com.jalvelio.restore.RestoreAtRebootItemTracker.PerApp restoreAtRebootItemTrackerService()
    {
        return com.jalvelio.restore.RestoreAtRebootItemTracker.PerApp.EMPTY;
    }

    /** Sizes in the service's logs, in the fixed format BackupTask and BytesToSize also use. */
    @Bean
    public com.jalvelio.common.format.ByteSizeFormatter byteSizeFormatter()
    {
        return new com.jalvelio.common.format.ByteSizeFormatter(false, 2);
    }

    @Bean
    public com.jalvelio.backup.BackupAnalysisIssueConsolidator backupAnalysisIssueConsolidator()
    {
        // One consolidator shared by every bean that injects it.
        return new com.jalvelio.backup.BackupAnalysisIssueConsolidator();
    }

    /** The file tree utilities (deleting backup and local copy folders). */
    @Bean
    public com.jalvelio.common.file.FileServices commonFileServices()
    {
        // Combines the shared file service with the ThreadControl singleton.
        return new com.jalvelio.common.file.FileServices(fileService(), threadControl());
    }

    @Bean
    public UpdaterCleanupService updaterCleanupService()
    {
        // The cleanup task classes are bound to the cleanup service interfaces. Both tasks work
        // from appLocations with the cleanup FileServices bean.
        return new UpdaterCleanupTask(fileServices(), appLocations);
    }

    @Bean
    public JreCleanupService jreCleanupService()
    {
        return new JreCleanupTask(fileServices(), appLocations);
    }

    @Bean
    public SecureRandom secureRandom()
    {
        // A single SecureRandom, shared by the security service provider, the keyring generator,
        // settings protection and the platform tunnel manager.
        return new SecureRandom();
    }

    @Bean
    public SecurityServiceProvider securityServiceProvider()
    {
        // Built on the shared SecureRandom; BackupInfoFactory and BackupFinder both get this one
        // provider.
        return new SecurityServiceProvider(secureRandom());
    }

    @Bean
    public PathService pathService()
    {
        return new PathService();
    }

    @Bean
    public FileService fileService()
    {
        // A singleton INSTANCE, exposed as a bean so it can be injected by type as well as reached
        // through fileService().
        return FileService.INSTANCE;
    }

    @Bean
    public StringResource stringResource()
    {
        // Message lookups for logs and errors. host() and storageSystemService() use texts from it
        // as MessageFormat patterns.
        return new PropertiesStringResource();
    }

    @Bean
    public Host host()
    {
        StringResource strRes = stringResource();
        // The looked-up text is used as a MessageFormat pattern, with the host info service's name
        // as its only argument.
        LOGGER.info(MessageFormat.format(strRes.getString("using.host.info.service.0"),
                hostInfoService.getName()));

        return new Host(hostInfoService);
    }

    @Bean
    @Conditional({X86Condition.class, NotOsxCondition.class})
    public CpuIdService cpuIdService()
    {
        // Defined on x86 outside macOS, while macOS gets the Mac reader below. These two
        // conditions never both hold, and on other systems this class defines no CpuIdService.
        return new DefaultCpuIdService();
    }

    @Bean
    @Conditional(OsxCondition.class)
    public CpuIdService cpuIdServiceForMac()
    {
        return new MacCpuIdService();
    }

    @Bean
    @Conditional(OsxCondition.class)
    public FsrFeature fsrFeature()
    {
        // On macOS the FSR feature is the DISABLED constant; this class defines no FsrFeature for
        // other systems.
        return FsrFeature.DISABLED;
    }

    @Bean
    public HostPlatformChecks hostPlatformChecks(PlatformInfoFactory platformInfoFactory)
    {
        // host() goes through the proxy, so this reuses the Host bean and its HostInfo rather than
        // building a second one.
        HostInfo hostInfo = host().getHostInfo();
        return new HostPlatformChecks(
                platformInfoFactory.getService(stringResource()),
                hostInfo,
                stringResource()
        );
    }

    @Bean
    @Primary
    public StorageSystemService storageSystemService()
    {
        // Logs the injected implementation's name once, when the bean is created.
        StringResource strRes = stringResource();
        LOGGER.info(MessageFormat.format(strRes.getString("using.storage.system.0"),
                storageSystemService.getName()));
        // Returns the injected field, not a new object. @Primary makes this bean the one chosen
        // wherever several StorageSystemService beans would match.
        return storageSystemService;
    }

    @Bean
    public FeatureRegistry featureRegistry()
    {
        // The supplier reads the features field each time it is called, so the registry gets
        // whatever list the field then holds.
        return new FeatureRegistry(() -> features);
    }

    @Bean
    public DumpServiceRegistry dumpServiceRegistry()
    {
        // The registry gets the optional dump services, which may be an empty list.
        return new DumpServiceRegistry(
                stringResource(),
                dumpServices
        );
    }

    @Bean
    @Conditional(WindowsCondition.class)
    public VolumeSnapshotDecoratorServiceRegistry<VssBackupSet> vssDecoratorServiceRegistry()
    {
        // Registry for VssBackupSet decorators under WindowsCondition. The BackupSnapshotSet
        // registry below is defined under NotWindowsCondition instead.
        return new VolumeSnapshotDecoratorServiceRegistry<>(
            stringResource(),
            vssDecoratorServices
        );
    }

    @Bean
    @Conditional(NotWindowsCondition.class)
    public VolumeSnapshotDecoratorServiceRegistry<BackupSnapshotSet> volumeSnapshotDecoratorServiceRegistry()
    {
        // Registry for BackupSnapshotSet decorators under NotWindowsCondition, built from the
        // volumeSnapshotDecoratorServices list.
        return new VolumeSnapshotDecoratorServiceRegistry<>(
                stringResource(),
                volumeSnapshotDecoratorServices
        );
    }

    @Bean
    public VssServiceRegistry vssServiceRegistry()
    {
        VssServiceRegistry vssServiceRegistry = new VssServiceRegistry();
        // All services are registered first, then all customizers, each list in the order Spring
        // injected it.
        vssServices.forEach(vssServiceRegistry::register);
        vssServiceCustomizers.forEach(vssServiceRegistry::register);
        return vssServiceRegistry;
    }

    @Bean
    public FileSelectionRegistry fileSelectionRegistry()
    {
        // Built from the optional file selection services, which may be an empty list.
        return new FileSelectionRegistry(fileSelectionServices);
    }

    @Bean
    public SelectionModelContentSetFileConfigImpl legacySelectionModelContentSetFileConfig(
            ConfigPath configPath,
            ProfiledLockDownLocation profiledLockDownLocation,
            UserSettingsLocation userSettingsLocation,
            ProfiledUserSettingsLocation profiledUserSettingsLocation,
            FilterModelPath filterModelPath
    )
    {
        // Gathers the config, lock-down, user-settings and filter-model locations into one file
        // configuration for the content set factory below.
        return new SelectionModelContentSetFileConfigImpl(configPath, profiledLockDownLocation, userSettingsLocation, profiledUserSettingsLocation, filterModelPath);
    }

    @Bean
    public SelectionModelEditorContentSetFactory selectionModelEditorContentSetFactory(
            SelectionModelContentSetFileConfigImpl selectionModelContentSetFileConfigImpl,
            BackupSetLocation backupSetLocation,
            SystemSelectionModelEditorContentSetFactory systemContentSetFactory
    )
    {
        // Content sets are read with the shared string resource and file service, the system
        // content set factory and the backup-set location.
        return new SelectionModelEditorContentSetFactory(
                stringResource(),
                fileService(),
                systemContentSetFactory,
                selectionModelContentSetFileConfigImpl,
                backupSetLocation
        );
    }

    @Bean
    public ProfileSettingsFactory profileSettingsFactory(ConfigPath configPath)
    {
        // Each call reads the profiled user property store again and copies it into a TreeMap, so
        // the result is sorted by key. For example, properties b=1 and a=true come back as
        // {a=true, b=1}, with every value turned into a string.
        return () ->
        {
            Map<String, String> map = Maps.newTreeMap();
            for (Map.Entry<String, Object> entry : PropertyStore.getProfiledUserPropertyStore(configPath).getPropertiesAsMap().entrySet())
            {
                // Values are stored through toString(), so the map holds strings whatever types
                // the property store returns.
                map.put(entry.getKey(), entry.getValue().toString());
            }
            return map;
        };
    }

    @Bean
    public FilterModelLoader filterModelLoader(FilterIO filterIO)
    {
        // The loader reads filters through the injected FilterIO and reports with the shared
        // string resource.
        return new FilterModelLoader(stringResource(), filterIO);
    }

    @Bean
    public SelectionModelEditorCreator selectionModelEditorCreator(
            FilterModelLoader filterModelLoader,
            SelectionModelEditorContentSetFactory selectionModelEditorContentSetFactory,
            DataDirectoriesFactory dataDirectoriesFactory,
            ExclusionsFeatureService exclusionsFeatureService,
            DefaultFilesSelectionModelConfiguratorFactory defaultFilesSelectionModelConfiguratorFactory,
            SystemSelectionModelConfiguratorFactory.Creator systemSelectionModelConfiguratorFactoryCreator,
            ProfiledContentSelectionModelConfiguratorFactory profiledContentSelectionModelConfiguratorFactory,
            ProfileSettingsFactory profileSettingsFactory,
            DefaultIncludeLocalFilesSetting defaultIncludeLocalFilesSetting
    )
    {
        // Combines the filter model, content sets, data directories, exclusions, the default,
        // system and profiled configurators, profile settings and the default-include setting. The
        // special path resolver provider is the same bean the VSS resolvers use.
        return new SelectionModelEditorCreator(
                treePathFactory(),
                selectionModelEditorContentSetFactory,
                stringResource(),
                filterModelLoader,
                dataDirectoriesFactory,
                specialPathResolverProvider(),
                exclusionsFeatureService,
                defaultFilesSelectionModelConfiguratorFactory,
                systemSelectionModelConfiguratorFactoryCreator,
                profiledContentSelectionModelConfiguratorFactory,
                profileSettingsFactory,
                defaultIncludeLocalFilesSetting
        );
    }

    @Bean
    public ExclusionsLegacyConverter exclusionsLegacyConverter(
            ExclusionsLocation exclusionsLocation,
            LockDownLocation lockDownLocation,
            BackupExclusionFiltersSpecSetting backupExclusionFiltersSpecSetting,
            BackupExclusionFoldersSpecSetting backupExclusionFoldersSpecSetting,
            SettingStore settingStore)
    {
        // Takes the SettingStore bean itself rather than the Supplier, so it keeps the instance
        // injected when this bean was created.
        return new ExclusionsLegacyConverterImpl(
                exclusionsLocation,
                lockDownLocation,
                backupExclusionFiltersSpecSetting,
                backupExclusionFoldersSpecSetting,
                settingStore,
                fileService(),
                stringResource()
        );
    }

    @Bean
    public FilterModelPath filtersOutputPath(ConfigPath configPath)
    {
        // A lambda, so FilterModel.json is resolved against configPath each time the path is asked
        // for.
        return () -> configPath.resolve("FilterModel.json");
    }

    @Bean
    public BackupSetIO backupSetIO(
            FileService fileService,
            FilterService filterService,
            SelectionModelEditorCreator selectionModelEditorCreator,
            AccountSettingsManager accountSettingsManager,
            StorageSystemFactory storageSystemFactory,
            SchedulerActiveSetting schedulerActiveSetting,
            SchedulerTimeSetting schedulerTimeSetting)
    {
        // The constructor's argument order differs from this method's parameters: the storage
        // system factory comes second, and filterService comes after accountSettingsManager.
        return new BackupSetIO(
                fileService,
                storageSystemFactory,
                selectionModelEditorCreator,
                accountSettingsManager,
                filterService,
                stringResource(),
                schedulerActiveSetting,
                schedulerTimeSetting
        );
    }

    @Bean
    public BackupSetServiceImpl backupSetService(
            BackupSetLocation backupSetLocation,
            BackupSetIO backupSetIO,
            FilterService filterService,
            SettingStore settingStore
    )
    {
        // Shares the single EventBus and the tree path factory with the rest of the context
        // through the proxy.
        return new BackupSetServiceImpl(
                backupSetIO,
                backupSetLocation,
                filterService,
                stringResource(),
                eventBus(),
                treePathFactory(),
                settingStore
        );
    }

    @Bean
    public NetworkVolumeManager networkVolumeManager(
            BackupSetLocation backupSetLocation,
            ProfiledUserSettingsLocation profiledUserSettingsLocation
    )
    {
        // The legacy manager is bound to the NetworkVolumeManager type and reads the backup-set
        // and profiled user-settings locations.
        return new LegacyNetworkVolumeManager(
                fileService(),
                treePathFactory(),
                stringResource(),
                backupSetLocation,
                profiledUserSettingsLocation
        );
    }

    @Bean
    public TimeService timeService()
    {
        // One TimeService shared by every bean that injects it.
        return new TimeService();
    }

    @Bean
    public ThreadControl threadControl()
    {
        return ThreadControl.INSTANCE;
    }

    @Bean
    public SystemTrayMessenger systemTrayMessenger(
            AccountSettingsManager accountSettingsManager,
            SystemTrayBackupFailedSetting systemTrayBackupFailedSetting,
            SystemTrayFailedBackupIdSetting systemTrayFailedBackupIdSetting,
            SystemTrayMessageLevelSetting systemTrayMessageLevelSetting,
            SystemTrayMessageTextSetting systemTrayMessageTextSetting,
            SystemTrayMessageTimestampSetting systemTrayMessageTimestampSetting)
    {
        // Receives the five system tray settings together with the account settings manager that
        // holds their store.
        return new SystemTrayMessenger(
                stringResource(),
                accountSettingsManager,
                systemTrayBackupFailedSetting,
                systemTrayFailedBackupIdSetting,
                systemTrayMessageLevelSetting,
                systemTrayMessageTextSetting,
                systemTrayMessageTimestampSetting
        );
    }

    @Conditional(WindowsCondition.class)
    @Bean
    public TaskMessenger windowsEventLogMessenger(WindowsRegistryService registryService,
            BrandInformation brandInformation)
    {
        // Creates the Windows event log service with the log name Application, the brand's long
        // name, the JNA Advapi32 and Kernel32 bindings, and the library folder from appLocations.
        return new WindowsEventLogMessenger(WindowsEventLogService.create(
                registryService,
                "Application",
                brandInformation.getBrandLongName(),
                Advapi32.INSTANCE,
                Kernel32.INSTANCE,
                appLocations.getLibraryDir().toPath()
        )
        );
    }

    @Conditional(WindowsCondition.class)
    @Bean
    public WindowsProcessService windowsProcessService()
    {
        // Native process access through JNA's Kernel32 and Psapi bindings; defined only under
        // WindowsCondition.
        return new WindowsProcessService(
                Kernel32.INSTANCE,
                Psapi.INSTANCE
        );
    }

    @Conditional(WindowsCondition.class)
    @Bean
    public WindowsRegistryService windowsRegistryService()
    {
        // Defined only under WindowsCondition; the Windows event log messenger above takes it as
        // its registry service.
        return new WindowsRegistryService();
    }

    @Bean
    EventBus eventBus()
    {
        // Every eventBus() call in this class returns this same instance. backupSetService, the
        // tunnel manager and the web server's lifecycle listener therefore post on one bus.
        return new EventBus();
    }

    // Spring calls init after creating the scheduler and shutdown when the context closes.
    @Bean(initMethod = "init", destroyMethod = "shutdown")
    public BackupScheduler backupScheduler(
            BackupsService backupsService,
            EventBus eventBus,
            ConfigPath configPath)
    {
        return new BackupScheduler(backupsService, eventBus, configPath);
    }

    @Bean
    @Scope("prototype")
    public DecoupledStreamProvider decoupledStreamProvider(
            AccountSettingsManager accountSettingsManager,
            AsyncStreamProcessingEnabledSetting asyncStreamProcessingEnabledSetting,
            AsyncStreamProcessingSizeThresholdSetting asyncStreamProcessingSizeThresholdSetting)
    {
        // Prototype scope gives every injection point or getBean call a new provider. Each one
        // reads both settings from the store current at that moment.
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        boolean enabled = asyncStreamProcessingEnabledSetting.getValue(settingStore);
        // The threshold setting is multiplied by 1024 twice into bytes, as the variable name
        // records. Widening to long before multiplying avoids int overflow: 4096 gives
        // 4,294,967,296, which an int multiply would wrap to 0.
        long thresholdInBytes = (long)asyncStreamProcessingSizeThresholdSetting.getValue(settingStore) * 1024L * 1024L;
        return new DecoupledStreamProvider(DecoupledIOSettings.snap(enabled, thresholdInBytes), stringResource());
    }

    /**
     * Application information parsed from the service jar found through {@link AppLayout}.
     * <p>
     * Only available in the "production" profile.
     *
     * @return parsed application information
     */
    @Bean
    @Profile("production")
    public ApplicationInfo applicationInfo()
    {
        // Parses the service jar that AppLayout locates. Outside the production profile this bean
        // does not exist, and apiDocsHandler then falls back to a placeholder version.
        return new ApplicationInfoParser(stringResource()).parse(AppLayout.getServiceJarPath());
    }

    /**
     * The brand as read at start-up, for the beans that take it as a value.
     */
    @Bean
    public BrandInformationModel brandInformationModel(BrandInformation brandInformation)
    {
        // Copies the six brand fields, from id to home page, into the value model when the bean is
        // created.
        return new BrandInformationModel(brandInformation.getBrandId(), brandInformation.getBrandName(),
                brandInformation.getBrandLongName(), brandInformation.getContactEmail(),
                brandInformation.getReplyToEmail(), brandInformation.getHomePage());
    }

    @Bean
    public BrandedApplicationInfo brandedApplicationInfo(BrandInformationModel brandInformationModel)
    {
        // Pairs the parsed application info, reached through the proxy, with the brand model.
        return new BrandedApplicationInfo(applicationInfo(), brandInformationModel);
    }

    @Bean
    public ClientEditionService clientEditionService()
    {
        // The edition service is a singleton INSTANCE, exposed here for injection.
        return ClientEditionService.INSTANCE;
    }

    @Bean
    public Payloads payloads()
    {
        // Payload handling on the shared file service; BackupInfoFactory receives this same bean
        // through payloads().
        return new Payloads(fileService());
    }

    @Bean
    public BackupMetadataService localCopyMetadataService()
    {
        // The bean named localCopyMetadataService is a BackupMetadataService, and the
        // LocalCopyMetadataService is the bean named localCopyBackupMetadataService below. By-name
        // lookups must use these exact names.
        return new BackupMetadataService(fileService(), objectMapper());
    }

    @Bean
    public VssMetaInputStorageService localVssMetaInputStorageService(VolumeShadowCopyService volumeShadowCopyService)
    {
        // Builds its VSS client factory inline from the string resource and the injected volume
        // shadow copy service.
        return new LocalVssMetaInputStorageService(
                treePathFactory(),
                new VssClientFactoryImpl(stringResource(), volumeShadowCopyService)
        );
    }

    @Bean
    public BackupInfoFactory backupInfoFactory(
            VolumeShadowCopyService volumeShadowCopyService,
            TransportKeyProvider transportKeyProvider,
            VssMetaInputStorageService localVssMetaInputStorageService
    )
    {
        // The local-copy open-backup service is created inline rather than as a bean. It reuses
        // the local copy metadata, file and layout beans through the proxy.
        return new BackupInfoFactory(
                stringResource(),
                treePathFactory(),
                fileService(),
                objectMapper(),
                securityServiceProvider(),
                payloads(),
                volumeShadowCopyService,
                localVssMetaInputStorageService,
                transportKeyProvider,
                new LocalCopyOpenBackupFactoryService(localCopyBackupMetadataService(),
                        fileService(), layoutService(), stringResource())
        );
    }

    @Bean
    public LocalCopyMetadataService localCopyBackupMetadataService()
    {
        // Local copy metadata on the shared file service and object mapper; BackupInfoFactory and
        // LocalCopyBaseFinder share this one instance.
        return new LocalCopyMetadataService(fileService(), objectMapper());
    }

    @Bean
    public LocalCopyBaseFinder localCopyBaseFinder()
    {
        // Looks up local copy bases with the same LocalCopyMetadataService bean as
        // BackupInfoFactory.
        return new LocalCopyBaseFinder(fileService(), localCopyBackupMetadataService());
    }

    @Bean
    public BackupFinder backupFinder(BackupInfoFactory backupInfoFactory)
    {
        // Finds backups with the security provider, layout service and the injected
        // BackupInfoFactory.
        return new BackupFinder(
                stringResource(),
                securityServiceProvider(),
                layoutService(),
                backupInfoFactory);
    }

    // Spring calls close when the context shuts down. localServer depends on this bean by name, so
    // the tunnel manager is created before the server and, because Spring destroys dependents
    // first, closed after it.
    @Bean(destroyMethod = "close")
    public PlatformTunnelManager platformTunnel(
            ClientUserAgentProvider clientUserAgentProvider,
            AccountSettingsManager accountSettingsManager,
            RemoteTunnelFeature remoteTunnelFeature,
            RemoteTunnelService remoteTunnelService,
            AccountService accountService,
            TunnelConnectionRegistry.Registrar connectionRegistry,
            RemoteTunnelAccessDisabledSetting remoteTunnelAccessDisabledSetting,
            RemoteTunnelEnabledSetting remoteTunnelManagementEnabledSetting,
            ProxyModelFeatureService proxyModelFeatureService,
            ProxySupplier proxySupplier
    )
    {
        // The user agent is taken once, from the setting store current when the bean is created.
        ClientUserAgent clientUserAgent = clientUserAgentProvider.get(accountSettingsManager.getSettingStore());
        // applicationInfo() goes through the proxy, and that bean is defined only in the
        // production profile.
        return new PlatformTunnelManager(
                applicationInfo(),
                clientUserAgent,
                accountSettingsManager,
                stringResource(),
                remoteTunnelFeature,
                remoteTunnelService,
                secureRandom(),
                accountService,
                eventBus(),
                remoteTunnelAccessDisabledSetting,
                remoteTunnelManagementEnabledSetting,
                connectionRegistry,
                proxyModelFeatureService,
                proxySupplier
        );
    }

    /**
     * webserver.json lies in the config folder, where the updater and the desktop UI's file policy
     * look for it.
     */
    @Bean
    public WebServerAddressLocation webServerAddressLocation(ConfigPath configPath)
    {
        // Resolved from configPath.get() on every call, so the file follows the config folder in
        // use at that time.
        return () -> configPath.get().resolve(WebServerAddressLocation.WEB_SERVER_ADDRESS_FILE);
    }

    /**
     * Persist the web server address for later lookup in {@link WebServerAddressLocation}.
     *
     * @param host    the server host
     * @param port    the server port
     * @param webServerAddressLocation encapsulates location for web server address
     *
     * @return constructed web server address, also when writing it failed, or {@code null} when it could not be constructed
     */
    private WebServerAddress persistAddress(
            String host,
            int port,
            WebServerAddressLocation webServerAddressLocation)
    {
        // Persist the web server address
        WebServerAddress address = null;
        try
        {
            // The scheme is fixed to http, matching the plain HttpConnectionFactory the server is
            // built with.
            address = new WebServerAddress(host, port, "http");
            WebServerAddressPersistence persistence = getWebServerAddressPersistence(webServerAddressLocation);
            // If writing fails, the built address is still returned, so the start and stop events
            // still fire. The address stays null only when the IOException is raised before it is
            // assigned.
            persistence.write(address);
            LOGGER.debug("Persisted web server address");
        }
        catch (IOException ex)
        {
            LOGGER.warn("Unable to persist web server address", ex);
        }
        return address;
    }

    @Bean
    public HostHeaderValidationHandler hostHeaderValidationHandler(TunnelConnectionRegistry tunnelConnectionRegistry)
    {
        // The handler is given a predicate that is true for ports not registered as tunnel
        // connections.
        return new HostHeaderValidationHandler(port -> !tunnelConnectionRegistry.isTunnel(port));
    }

    @Bean(initMethod = "start", destroyMethod = "stop")
    @DependsOn({"platformTunnel"})
    public Server localServer(
            WebServerPortSetting webServerPortSetting,
            AccountSettingsManager accountSettingsManager,
            WebServerAddressLocation webServerAddressLocation,
            HostHeaderValidationHandler hostHeaderValidationHandler,
            EventBus eventBus,
            ObjectProvider<ApplicationInfo> applicationInfo)
    {
        // The secure scheme and port only name where secure URLs would point; the server below
        // adds no TLS connector.
        HttpConfiguration config = new HttpConfiguration();
        config.setSecureScheme("https");
        config.setSecurePort(8443);
        // Output buffer of 32 KiB, request and response header limits of 8 KiB each, and a header
        // cache of 512 entries.
        config.setOutputBufferSize(32768);
        config.setRequestHeaderSize(8192);
        config.setResponseHeaderSize(8192);
        // Responses carry the Server header with Jetty's version but no Date header.
        config.setSendServerVersion(true);
        config.setSendDateHeader(false);
        config.setHeaderCacheSize(512);
        // ForwardedRequestCustomizer takes the scheme, host and client address from Forwarded or
        // X-Forwarded-* headers when a request carries them.
        config.setCustomizers(Lists.newArrayList(new ForwardedRequestCustomizer()));

        // Read through the private setting class below, which maps localhost to the loopback
        // address.
        StringSetting webServerAddressSetting = new WebServerAddressSetting();

        SettingStore settingStore = accountSettingsManager.getSettingStore();

        // Host and port are read once, from one store. A changed setting takes effect only when
        // this bean is created again.
        String host = webServerAddressSetting.getValue(settingStore);
        int port = webServerPortSetting.getValue(settingStore);

        hostHeaderValidationHandler.setEnabled(webServerAddressSetting.getDefault().equals(host));

        // Written when the bean is built, before Spring calls start, so the address file exists by
        // the time lifeCycleStarted posts its event.
        WebServerAddress address = persistAddress(host, port, webServerAddressLocation);

        Server server = new Server();
        // One acceptor and one selector thread. The null executor, scheduler and buffer pool make
        // Jetty fall back to the server's defaults.
        ServerConnector http = new ServerConnector(server, null, null, null, 1, 1, new ConnectionFactory[]{new HttpConnectionFactory(config)});
        http.setIdleTimeout(2305843009213693951L); // effectively no idle timeout
        // Binds only the configured host; with the loopback default, only clients on this machine
        // can connect.
        http.setHost(host);
        http.setPort(port);
        server.setConnectors(new Connector[]{http});

        // Handler.Sequence offers each request to its handlers in order until one returns true.
        // Host validation runs first, then API docs, the web API and, last, static files. A
        // request that no handler takes gets Jetty's default not-found response.
        final Handler.Sequence handlers = new Handler.Sequence();
        handlers.setHandlers(
                hostHeaderValidationHandler,
                apiDocsHandler(applicationInfo),
                getWebApiContextHandler(),
                staticResourcesHandler()
        );
        server.setHandler(handlers);

        // Turns Jetty lifecycle changes into EventBus events, posted only when an address was
        // built.
        server.addEventListener(new LifeCycle.Listener()
        {
            @Override
            public void lifeCycleStarted(final LifeCycle event)
            {
                LOGGER.info("Web server started (http://{}:{})", host, port);
                if (address != null)
                {
                    eventBus.post(new LocalWebServerStartedEvent(address));
                }
            }

            @Override
            public void lifeCycleStopping(final LifeCycle event)
            {
                if (address != null)
                {
                    eventBus.post(new LocalWebServerStoppedEvent(address));
                }
            }
        });

        return server;
    }

    private WebServerAddressPersistence getWebServerAddressPersistence(WebServerAddressLocation webServerAddressLocation)
    {
        // Builds a new persistence object on each call, on the shared object mapper and file
        // service.
        return new WebServerAddressPersistence(objectMapper(), fileService(), webServerAddressLocation);
    }

    private Handler apiDocsHandler(ObjectProvider<ApplicationInfo> applicationInfo)
    {
        // ObjectProvider yields no ApplicationInfo outside the production profile, and the docs
        // then get the literal __CLIENT_VERSION__ as their version.
        String clientVersion =
                applicationInfo
                        .stream()
                        .findFirst()
                        .map(ApplicationInfo::getLongClientVersion)
                        .orElse("__CLIENT_VERSION__");
        // JNA's Platform.isWindows() tells the docs handler which OS it runs on. Its output is
        // compressed like the web API's.
        return compressionHandler(new ApiDocsHandler(clientVersion, Platform.isWindows()));
    }

    private Handler getWebApiContextHandler()
    {
        WebAppContext context = new WebAppContext();
        // Setting this array replaces Jetty's default web-app configurations, so the only setup
        // step is JettyWebApiConfiguration with this Spring context.
        context.setConfigurations(new org.eclipse.jetty.ee11.webapp.Configuration[]{
                new JettyWebApiConfiguration(applicationContext)
        });
        return compressionHandler(context);
    }

    static CompressionHandler compressionHandler(Handler handler)
    {
        final CompressionHandler compressionHandler = new CompressionHandler(handler);
        // Applies to every path under /: on top of CompressionConfig's defaults, responses to GET
        // and POST requests may be compressed.
        compressionHandler.putConfiguration("/", CompressionConfig.builder().defaults()
                .compressIncludeMethod("GET")
                .compressIncludeMethod("POST")
                .build());
        return compressionHandler;
    }

    private Handler staticResourcesHandler()
    {
        ResourceHandler resourceHandler = new ResourceHandler();
        // The wrapper passes a request to the resource handler only when matched() accepts its
        // path. Returning false lets the sequence end without serving a file.
        Handler.Wrapper extensionFilterHandler = new Handler.Wrapper(resourceHandler)
        {
            @Override
            //note that super.handle() is resourceHandler.handle()
            public boolean handle(Request request, Response response, Callback callback) throws Exception
            {
                String path = request.getHttpURI().getPath();
                if (matched(path))
                {
                    return super.handle(request, response, callback);
                }
                else
                {
                    return false;
                }
            }

            // Suffixes served as static files, compared case-insensitively.
            private final String[] extensions = {".ico", ".css", ".png", ".gif"};

            // True for /, for /index.html in any case, or for a path ending in a listed suffix.
            // For example, /img/Logo.PNG matches .png, while /api/status and /app.js do not.
            private boolean matched(String path)
            {
                //the root, the index page or any ext in the list, return true
                if (
                        "/".equals(path) ||
                                "/index.html".equalsIgnoreCase(path)
                )
                {
                    return true;
                }
                for (String extension : extensions)
                {
                    //skip paths shorter than the extension
                    if (path.length() >= extension.length())
                    {
                        // Takes the path's last characters. For /a.css and .css, the substring
                        // from index 2 is .css.
                        String targetExt = path.substring(path.length() - extension.length());
                        if (targetExt.equalsIgnoreCase(extension))
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
        };

        // Files come from the process working directory and its brand subfolder.
        // ResourceFactory.combine searches them in order, so a file in the working directory wins
        // over one with the same name under brand.
        Path webRoot = Paths.get(System.getProperty("user.dir"));
        Path brandRoot = webRoot.resolve("brand");
        resourceHandler.setBaseResource(ResourceFactory.combine(new Resource[]{
                ResourceFactory.of(resourceHandler).newResource(webRoot),
                ResourceFactory.of(resourceHandler).newResource(brandRoot)
        }));
        // No directory listings; index.html is the welcome file for a bare /.
        resourceHandler.setDirAllowed(false);
        resourceHandler.setWelcomeFiles("index.html");

        // REHANDLE serves the welcome file by handling the request again with the welcome path,
        // not by sending the client a redirect.
        resourceHandler.setWelcomeMode(ResourceService.WelcomeMode.REHANDLE);
        return extensionFilterHandler;
    }

    /**
     * Provides the tree path factory of the storage system service.
     *
     * @return instance of service that creates tree path
     */
    @Bean
    public TreePathFactory treePathFactory()
    {
        // Goes through storageSystemService(), so the factory comes from the primary storage
        // system service injected into this class.
        return storageSystemService().getTreePathFactory();
    }

    @Bean
    TreeWalkerFactory treeWalkerFactory(
            SettingStore settingStore,
            ScanEntryCacheEnabledSetting cacheEnabledSetting,
            ScanEntryCacheRangeSizeSetting cacheRangeSizeSetting,
            ScanEntryCacheThresholdSetting cacheThresholdSetting)
    {
        // Each getter reads its setting from the injected store at call time, so the scan entry
        // cache follows changes made in that store.
        ScanEntryCacheSettings scanEntryCacheSettings = new ScanEntryCacheSettings()
        {
            @Override
            public boolean getCacheEnabled()
            {
                return cacheEnabledSetting.getValue(settingStore);
            }

            @Override
            public int getCacheRangeSize()
            {
                return cacheRangeSizeSetting.getValue(settingStore);
            }

            @Override
            public int getCacheThreshold()
            {
                return cacheThresholdSetting.getValue(settingStore);
            }
        };

        ScanEntryDiskCachePath scanEntryDiskCachePath = new ScanEntryDiskCachePath();
        // The cache gets a default disk cache path and shares the tree path factory, file service
        // and string resource.
        ScanEntryCacheFactory scanEntryCacheFactory = new ScanEntryCacheFactory(
                scanEntryDiskCachePath, scanEntryCacheSettings, treePathFactory(), fileService(), stringResource());

        return new TreeWalkerFactory(scanEntryCacheFactory);
    }

    // Named explicitly, so injection points can select this editor by that name.
    @Bean(name = "vssDisabledUnchangedOptimizationEditor")
    public BasicLayeredSelectionModelEditor vssDisabledUnchangedOptimizationEditor()
    {
        return new BasicLayeredSelectionModelEditor();
    }

    @Bean
    public VssRequiredCheck vssRequiredCheck()
    {
        // The VSS check reports through the shared string resource.
        return new VssRequiredCheck(stringResource());
    }

    @Bean
    public LayoutReaderFactory layoutReaderFactory()
    {
        // Layout readers parse with the shared object mapper.
        return new LayoutReaderFactory(objectMapper());
    }

    @Bean
    public ErrorManager errorManager()
    {
        // Errors are read and reported with the shared string resource and object mapper.
        return new ErrorManager(stringResource(), objectMapper());
    }

    @Bean
    public SettingsProtectionService settingsProtectionService()
    {
        // Settings protection draws on the shared SecureRandom.
        return SettingsProtectionServiceFactory.create(secureRandom());
    }

    @Bean
    public KeyringIO keyringIO(ConfigPath configPath)
    {
        // The keyring is keyring.json in the config folder, passed as a string path, and the
        // settings protection service is handed in with it.
        return new KeyringIO(
                fileService(),
                treePathFactory(),
                objectMapper(),
                configPath.resolve("keyring.json").toString(),
                stringResource(),
                settingsProtectionService());
    }

    @Bean
    public SettingsKeyFactory settingsKeyFactory(KeyringIO keyringIO)
    {
        return () ->
        {
            // The keyring is read on each call, so a key written by an earlier call is returned as
            // stored.
            Optional<KeyModel> model = keyringIO.getModel();
            if (model.isPresent())
            {
                return model.get().getSecret();
            }
            // On the first call with no stored key, a default key is generated and written to
            // keyring.json. Later calls return the stored secret, so the key stays stable across
            // restarts. A key that cannot be written is not handed out, as nothing could read
            // what it protects again.
            KeyModel keyModel = new KeyModel("local", Base64.getEncoder().encodeToString(keyringGenerator().generateSettingsKey()));
            try
            {
                keyringIO.writeModel(keyModel);
            }
            catch (IOException ex)
            {
                throw new UncheckedIOException(ex);
            }
            return keyModel.getSecret();
        };
    }

    @Bean
    public MetaDataUtils metaDataUtils(ConfigPath configPath)
    {
        // Metadata utilities on the shared file service and string resource, working under the
        // config path.
        return new MetaDataUtils(
                fileService(),
                stringResource(),
                configPath);
    }

    @Bean
    public KeyringWriter keyringWriter(KeyringIO keyringIO)
    {
        // The writer receives the optional credentials services, which may be an empty list, along
        // with the keyring IO.
        return new KeyringWriterImpl(keyringIO, credentialsServices);

    }

    @Bean
    public KeyringGenerator keyringGenerator()
    {
        // Key generation draws on the same SecureRandom as the other security beans;
        // settingsKeyFactory takes it through this method.
        return new KeyringGenerator(secureRandom());
    }

    @Bean
    public AuthenticationServiceFactory authenticationServiceFactory(SettingsKeyFactory settingsKeyFactory)
    {
        // Authentication gets the settings protection service, object mapper and string resource,
        // plus the key source from settingsKeyFactory.
        return new AuthenticationServiceFactory(
                settingsProtectionService(),
                objectMapper(),
                stringResource(),
                settingsKeyFactory);
    }

    @Bean
    public MetaDataServiceRegistry metaDataServiceRegistry()
    {
        // Built from the metaDataServices field, the same list versionService() appends to.
        return new MetaDataServiceRegistry(metaDataServices);
    }

    @Bean
    public ScheduledExecutorService scheduledExecutorService()
    {
        // One daemon thread, named with the prefix plus a counter, for example
        // scheduled-thread-pool1. As a daemon it does not keep the JVM alive on its own.
        CustomizableThreadFactory threadFactory = new CustomizableThreadFactory();
        threadFactory.setDaemon(true);
        threadFactory.setThreadNamePrefix("scheduled-thread-pool");
        return Executors.newScheduledThreadPool(1, threadFactory);
    }

    @Bean
    public StorageSystemFactory storageSystemFactory(Supplier<SettingStore> settingStore)
    {
        // Resolves the storage system for the store current at each call, through the primary
        // storage system service.
        return () -> storageSystemService().getStorageSystem(settingStore.get());
    }

    @Bean
    public SqlServerConnectionFactory sqlServerService()
    {
        // A SqlServerConnectionFactory exposed under the bean name sqlServerService.
        return new SqlServerConnectionFactory();
    }

    @Bean
    public TransportKeyProvider transportKeyCache(
            BackupAccountResolverFactory backupAccountResolverFactory
    )
    {
        // The bean named transportKeyCache is a TransportKeyService, which resolves accounts
        // through the injected factory.
        return new TransportKeyService(
                stringResource(),
                backupAccountResolverFactory
        );
    }

    @Bean
    public VersionService versionService(ConfigPath configPath)
    {
        VersionService versionService = new VersionService(
                fileService(),
                treePathFactory(),
                applicationInfo(),
                objectMapper(),
                configPath,
                stringResource());

        // createModel() runs while the bean is built. The service is then appended to the
        // metaDataServices field, the list this class passes to MetaDataServiceRegistry.
        versionService.createModel();
        metaDataServices.add(versionService);

        return versionService;
    }

    @Conditional(WindowsCondition.class)
    @Bean
    public Win32NetworkService win32NetworkService()
    {
        // The Win32 network service exists only under WindowsCondition, and the Windows
        // credentials manager below takes it.
        return new Win32NetworkService();
    }

    /**
     * Network paths are connected with their stored credentials through Win32; other systems have
     * nothing to connect.
     */
    @Conditional(WindowsCondition.class)
    @Bean
    public com.jalvelio.NetworkCredentialsManager networkCredentialsManager(Win32NetworkService win32NetworkService,
            NetworkFeatureService networkFeatureService)
    {
        return new NetworkCredentialsMangerService(win32NetworkService, networkFeatureService, stringResource());
    }

    @Conditional(NotWindowsCondition.class)
    @Bean
    public com.jalvelio.NetworkCredentialsManager noNetworkCredentialsManager()
    {
        // Under NotWindowsCondition the EMPTY manager is bound, so restoreNetworkConnectionService
        // finds a NetworkCredentialsManager on those systems too.
        return com.jalvelio.NetworkCredentialsManager.EMPTY;
    }

    @Bean
    public RestoreNetworkConnectionService restoreNetworkConnectionService(
            com.jalvelio.NetworkCredentialsManager networkCredentialsManager, KeyringIO keyringIO,
            CredentialsManagerService credentialsManagerService)
    {
        // Takes whichever NetworkCredentialsManager the OS conditions defined, with the keyring
        // and credentials manager service.
        return new RestoreNetworkConnectionServiceImpl(networkCredentialsManager, treePathFactory(), objectMapper(),
                keyringIO, credentialsManagerService, stringResource());
    }

    @Conditional(LinuxCondition.class)
    @Bean
    public NetworkService linuxNetworkService()
    {
        // Linux and macOS each get their own NetworkService under their own condition.
        return new LinuxNetworkService();
    }

    @Conditional(OsxCondition.class)
    @Bean
    public NetworkService osxNetworkService()
    {
        return new OsxNetworkService();
    }

    @Bean
    public CalculatorFunctionsFactory calculatorFunctionsFactory()
    {
        // Calculator functions report through the shared string resource.
        return new CalculatorFunctionsFactoryImpl(stringResource());
    }

    @Bean
    public RestoreVssComponentServiceRegistry restoreVssComponentServiceRegistry()
    {
        // Built from the optional restore VSS component services, which may be an empty list.
        return new RestoreVssComponentServiceRegistry(restoreVssComponentServices);
    }

    // Host address for the local web server, stored under service.rpc-server.address, with the
    // loopback address as its default.
    private static class WebServerAddressSetting extends StringSetting
    {
        private static final String KEY = "service.rpc-server.address";

        WebServerAddressSetting()
        {
            super(KEY, InetAddress.getLoopbackAddress().getHostAddress());
        }

        @Override
        public String getValue(SettingStore store)
        {
            String host = super.getValue(store);

            return "localhost".equalsIgnoreCase(host) ? getDefault() : host;
        }
    }
}
