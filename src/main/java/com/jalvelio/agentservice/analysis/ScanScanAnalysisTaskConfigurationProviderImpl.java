/*
 * Builds the configuration for one scan analysis run. configure reads the account settings, builds
 * the storage system with the configured network shares added, and collects the file selection and
 * VSS size services. It then decides whether shadow copy mode applies and passes everything to
 * getAnalysisScanConfiguration, which picks an enabled or a disabled VSS scan configuration. The
 * result bundles the storage system, that scan configuration, a new cancellation token and the
 * calculator functions factory. Only the injected collaborators persist between calls; everything
 * else is built fresh on each call.
 */
package com.jalvelio.agentservice.analysis;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.selection.SelectionModelEditorCreator;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.file.FileSelectionRegistry;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.vss.VssServiceSnap;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.service.insight.ScanAnalysisScanEntryVisitor;
import com.jalvelio.service.insight.ScanAnalysisTaskConfigurationProvider;
import com.jalvelio.service.insight.calculations.AnalysisStageManagerFactory;
import com.jalvelio.service.insight.calculations.InsightScanAnalysisAccumulator;
import com.jalvelio.service.insight.calculations.ScanAnalysisConfiguration;
import com.jalvelio.service.insight.calculations.ScanAnalysisScanConfiguration;
import com.jalvelio.service.insight.calculations.ScanAnalysisSelectionSpecFactory;
import com.jalvelio.service.insight.calculations.ScanAnalysisVssServiceConfigurator;
import com.jalvelio.service.insight.index.DataStoreAgentFileIndexServiceImpl;
import com.jalvelio.service.insight.index.models.VolumeRecord;
import com.jalvelio.service.selectionmodel.SelectionModelEditorContentSet;
import com.jalvelio.service.selectionmodel.SelectionModelEditorContentSetLoader;
import com.jalvelio.service.vss.VssServiceRegistry;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.VssEnabledSetting;
import com.jalvelio.shared.settings.VssProviderIdSetting;
import com.jalvelio.vss.DisabledVssClientFactory;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssClientFactoryImpl;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssRequiredCheck;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssPathResolverProvider;
import com.jalvelio.vss.selection.DisabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanScanAnalysisTaskConfigurationProviderImpl implements ScanAnalysisTaskConfigurationProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(ScanScanAnalysisTaskConfigurationProviderImpl.class);

	private final TreeWalkerFactory treeWalkerFactory;
	private final StringResource strRes;
	private final AccountSettingsManager accountSettingsManager;
	private final StorageSystemService storageSystemService;
	private final VolumeShadowCopyService volumeShadowCopyService;
	private final SelectionModelEditorContentSetLoader contentSetLoader;
	private final VssRequiredCheck vssRequiredCheck;
	private final VssServiceRegistry vssServiceRegistry;
	private final FileSelectionRegistry fileSelectionRegistry;
	private final VssEnabledSetting vssEnabledSetting;
	private final VssProviderIdSetting vssProviderIdSetting;
	private final VssPathResolverProvider vssPathResolverProvider;
	private final CalculatorFunctionsFactory calculatorFunctionsFactory;
	private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
	private final SelectionModelEditorCreator selectionModelEditorCreator;

	/**
	 * The constructor is package-private, so only code in this package can create the provider; it
	 * only stores its arguments.
	 */
	ScanScanAnalysisTaskConfigurationProviderImpl(TreeWalkerFactory treeWalkerFactory,
												  StringResource strRes,
												  AccountSettingsManager accountSettingsManager,
												  StorageSystemService storageSystemService,
												  VolumeShadowCopyService volumeShadowCopyService,
												  SelectionModelEditorContentSetLoader contentSetLoader,
												  VssServiceRegistry vssServiceRegistry,
												  VssRequiredCheck vssRequiredCheck,
												  VssPathResolverProvider vssPathResolverProvider,
												  FileSelectionRegistry fileSelectionRegistry,
												  VssEnabledSetting vssEnabledSetting,
												  VssProviderIdSetting vssProviderIdSetting,
												  CalculatorFunctionsFactory calculatorFunctionsFactory,
												  NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
												  SelectionModelEditorCreator selectionModelEditorCreator) {
		this.treeWalkerFactory = treeWalkerFactory;
		this.strRes = strRes;
		this.accountSettingsManager = accountSettingsManager;
		this.storageSystemService = storageSystemService;
		this.volumeShadowCopyService = volumeShadowCopyService;
		this.contentSetLoader = contentSetLoader;
		this.vssServiceRegistry = vssServiceRegistry;
		this.vssRequiredCheck = vssRequiredCheck;
		this.vssPathResolverProvider = vssPathResolverProvider;
		this.fileSelectionRegistry = fileSelectionRegistry;
		this.vssEnabledSetting = vssEnabledSetting;
		this.vssProviderIdSetting = vssProviderIdSetting;
		this.calculatorFunctionsFactory = calculatorFunctionsFactory;
		this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
		this.selectionModelEditorCreator = selectionModelEditorCreator;
	}

	/**
	 * Each call builds its own storage system, service lists and token, so two calls do not share
	 * per-run state. An IOException can propagate from the collaborators this method calls.
	 */
	@Override
	public ScanAnalysisConfiguration configure(IssueHandler issueHandler, Collection<? extends VolumeRecord> volumeInfo, DataStoreAgentFileIndexServiceImpl fileIndexService, Collection<String> configuredNetworkShares) throws IOException {
		SettingStore settingStore = accountSettingsManager.getSettingStore();
		TreePathFactory treePathFactory = storageSystemService.getTreePathFactory();
		SelectionModelEditorContentSet selectionContentSet = contentSetLoader.load();
		StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);
		// Network shares are added before the volume list is taken for the VSS path resolver, so
		// the resolver is built from the storage system after the shares are added. An empty share
		// collection adds nothing.
		configuredNetworkShares.forEach(share -> storageSystem.addNetworkVolume(share, issueHandler));
		VssPathResolver vssPathResolver = vssPathResolverProvider.create(storageSystem.listVolumes());
		List<VssSizeService> allVssServices = vssServiceRegistry.snapSizeServices();
		// This list is extended with the supported VSS services further down, so it ends up as the
		// combined list of selection editors for the scan.
		List<FileSelectionEditorService> enabledFileSelectionEditorServices =
				fileSelectionRegistry.snapSizeServices(storageSystem);
		// Only services that report support for analysis are kept here; the unfiltered list is
		// still passed on as allVssServices when VSS mode is chosen.
		List<VssSizeService> enabledVssServices = allVssServices.stream()
				.filter(VssServiceSnap::isSupportedForAnalysis)
				.collect(Collectors.toList());
		// Each supported service is initialised before it is handed to the required check, queried
		// for system state and used for its writer class IDs.
		for (VssSizeService enabledVssService : enabledVssServices) {
			enabledVssService.initialise();
		}
		// Each VSS service is cast to FileSelectionEditorService; a service that does not
		// implement it would fail here with a ClassCastException.
		enabledFileSelectionEditorServices.addAll(enabledVssServices.stream()
				.map(FileSelectionEditorService.class::cast)
				.collect(Collectors.toList()));

		// Shadow copy mode needs both platform support and a passing required check. Because of
		// the short-circuit, the check is not run at all when the platform lacks support. For
		// example, if isSupported returns false, vssMode is false whatever the setting says.
		boolean vssMode = volumeShadowCopyService.isSupported() && vssRequiredCheck.process(vssEnabledSetting.getValue(settingStore), enabledVssServices);
		// True if at least one supported service asks for bootable system state; with no supported
		// services anyMatch yields false.
		boolean enableBackupBootableSystemState = enabledVssServices.stream()
				.anyMatch(VssServiceSnap::enableBackupBootableSystemState);

		// The selection is built as the backup builds it, from settingStore, selectionContentSet
		// and issueHandler of this call.
		FileSelectionModelEditorFunction fileSelectionModelEditorFunction =
				selectionModelEditorCreator.create(settingStore, issueHandler, selectionContentSet);


		// A new token is created on each call and returned inside the configuration, so cancelling
		// one run does not affect another.
		CancellationToken cancellationToken = new CancellationToken();

		// The mount point is ignored, so every mount gets a visitor that writes into the
		// accumulator it is given and sends its files to the scan's file index.
		BiFunction<InsightScanAnalysisAccumulator, TreePath, ScanEntryVisitor> scanEntryVisitor =
				(accumulator, mountPoint) -> new ScanAnalysisScanEntryVisitor(accumulator, fileIndexService);

		// The network connection manager factory is taken once here and shared by every stage the
		// analysis factory creates.
		NetworkConnectionManagerFactory networkConnectionManagerFactory =
				networkConnectionManagerFactoryProvider.snap();

		AnalysisStageManagerFactory stageManagerServiceFactory = new AnalysisStageManagerFactory(
				strRes, storageSystem, treeWalkerFactory, scanEntryVisitor, networkConnectionManagerFactory);

		// Each volume record's mount point is parsed into a TreePath, in the collection's order.
		// An empty collection gives an empty list.
		List<TreePath> discoveredMounts = volumeInfo.stream()
				.map(VolumeRecord::getMountPoint)
				.map(treePathFactory::parse)
				.collect(Collectors.toList());

		ScanAnalysisScanConfiguration scanConfiguration =
				getAnalysisScanConfiguration(issueHandler,
											 treePathFactory,
											 vssPathResolver,
											 enabledFileSelectionEditorServices,
											 enabledVssServices,
											 vssMode,
											 enableBackupBootableSystemState,
											 fileSelectionModelEditorFunction,
											 stageManagerServiceFactory,
											 allVssServices,
											 discoveredMounts);

		// The storage system returned here is the one the network shares were added to and the
		// path resolver was built from.
		return new ScanAnalysisConfiguration(storageSystem, scanConfiguration, cancellationToken, calculatorFunctionsFactory);
	}

	/**
	 * Chooses between two configurations with the same shape. Account ID, selection editor
	 * function, combined editor services, stage manager factory and discovered mounts are passed
	 * to both. Only the VSS-specific arguments differ.
	 */
	private ScanAnalysisScanConfiguration getAnalysisScanConfiguration(IssueHandler issueHandler,
																	   TreePathFactory treePathFactory,
																	   VssPathResolver vssPathResolver,
																	   List<FileSelectionEditorService> enabledFileSelectionEditorServices,
																	   List<VssSizeService> enabledVssServices,
																	   boolean vssMode,
																	   boolean enableBackupBootableSystemState,
																	   FileSelectionModelEditorFunction fileSelectionModelEditorFunction,
																	   AnalysisStageManagerFactory stageManagerServiceFactory,
																	   List<VssSizeService> allVssServices,
																	   List<TreePath> discoveredMounts) {
		// In VSS mode the writer class IDs, service configurator, selection spec factory and
		// system state flag all come from the supported VSS services.
		if (vssMode) {
			LOGGER.info(strRes.getString("volume.shadow.copy.service.enabled"));
			// Each converter built by the lambda below uses an empty issue handler rather than the
			// caller's, so problems during that conversion are not reported to issueHandler.
			return new ScanAnalysisScanConfiguration(accountSettingsManager.getAccountId(),
													 new VssClientFactoryImpl(strRes, volumeShadowCopyService),
													 fileSelectionModelEditorFunction,
													 enabledFileSelectionEditorServices,
													 getAllVssWriterClassIds(enabledVssServices),
													 new ScanAnalysisVssServiceConfigurator(enabledVssServices),
													 new ScanAnalysisSelectionSpecFactory(enabledVssServices, issueHandler),
													 // the requested backup type is ignored: analysis always treats writer files as a full backup
													 (vssWriterSelectionModel, vssDisabledUnchangedOptimizationSet, backupType) ->
															 new EnabledVssSelectionToFileSelection(vssWriterSelectionModel,
																									vssDisabledUnchangedOptimizationSet,
																									VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED,
																									treePathFactory,
																									vssPathResolver,
																									IssueHandler.empty(),
																									strRes,
																									false,
																									false,
																									false),
													 enableBackupBootableSystemState,
													 stageManagerServiceFactory,
													 allVssServices,
													 discoveredMounts);
		} else {
			// The disabled message is logged only when the platform supports shadow copies but the
			// check turned them off; on unsupported platforms nothing is logged.
			if (volumeShadowCopyService.isSupported()) {
				LOGGER.info(strRes.getString("volume.shadow.copy.service.disabled"));
			}
			// Without VSS, every VSS-related argument is neutral: no writer class IDs, an empty
			// service configurator, plain selection specs, a constant converter that does not use
			// VSS, no bootable system state and an empty VSS service list even if services were
			// registered.
			return new ScanAnalysisScanConfiguration(accountSettingsManager.getAccountId(),
													 new DisabledVssClientFactory(),
													 fileSelectionModelEditorFunction,
													 enabledFileSelectionEditorServices,
													 Collections.emptyList(),
													 ScanAnalysisVssServiceConfigurator.empty(),
													 BasicSelectionSpec::new,
													 VssSelectionModelConfiguratorFactory
															 .constant(new DisabledVssSelectionToFileSelection()),
													 false,
													 stageManagerServiceFactory,
													 Collections.emptyList(),
													 discoveredMounts);
		}
	}

	/**
	 * Gathers the writer class IDs of all given services into one set, so an ID reported by two
	 * services appears once. For example, services with {A, B} and {B, C} give {A, B, C}. The hash
	 * set keeps no order, and an empty list yields an empty set.
	 */
	private Iterable<UUID> getAllVssWriterClassIds(List<VssSizeService> vssServices) {
		Set<UUID> writerClassIds = Sets.newHashSet();
		vssServices.forEach(service -> writerClassIds.addAll(service.getAllWriterClassIds()));
		return writerClassIds;
	}
}
