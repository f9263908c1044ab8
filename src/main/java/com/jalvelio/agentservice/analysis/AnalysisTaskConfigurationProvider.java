/*
 * Builds the AnalysisConfiguration for a scan analysis from the account's setting store. configure
 * loads the storage system and selection content, then gathers the file-selection size services
 * and the VSS size services that have a selection, and initialises those VSS services. VSS mode
 * requires both that shadow copy is supported and that the required-check accepts the enabled
 * setting with those services. In VSS mode the scan configuration gets a real VSS client, the
 * selected writer class ids and VSS-aware selection converters. Otherwise it gets disabled VSS
 * implementations and empty VSS inputs.
 */
package com.jalvelio.agentservice.analysis;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.selection.SelectionModelEditorCreator;
import com.jalvelio.analysis.AnalysisConfiguration;
import com.jalvelio.analysis.AnalysisScanConfiguration;
import com.jalvelio.analysis.AnalysisScanSelectionModelFactory;
import com.jalvelio.analysis.AnalysisVssServiceConfigurator;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.file.FileSelectionRegistry;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.vss.VssServiceSnap;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.scan.ScanSelectionModelEditorFunction;
import com.jalvelio.service.selectionmodel.SelectionModelEditorContentSet;
import com.jalvelio.service.selectionmodel.SelectionModelEditorContentSetLoader;
import com.jalvelio.service.vss.VssServiceRegistry;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.VssEnabledSetting;
import com.jalvelio.vss.DisabledVolumeShadowCopyService;
import com.jalvelio.vss.DisabledVssClientFactory;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssClientFactoryImpl;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssRequiredCheck;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.selection.DisabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the service-layer interface of the same simple name, hence the fully qualified name.
 */
class AnalysisTaskConfigurationProvider implements com.jalvelio.service.analysis.AnalysisTaskConfigurationProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisTaskConfigurationProvider.class);

	private final StringResource strRes;
	private final SystemService systemService;
	private final AccountSettingsManager accountSettingsManager;
	private final StorageSystemService storageSystemService;
	private final VolumeShadowCopyService volumeShadowCopyService;
	private final SelectionModelEditorContentSetLoader contentSetLoader;
	private final VssRequiredCheck vssRequiredCheck;
	private final VssServiceRegistry vssServiceRegistry;
	private final FileSelectionRegistry fileSelectionRegistry;
	private final VssEnabledSetting vssEnabledSetting;
	private final SelectionModelEditorCreator selectionModelEditorCreator;

	AnalysisTaskConfigurationProvider(
			final StringResource strRes,
			final SystemService systemService,
			final AccountSettingsManager accountSettingsManager,
			final StorageSystemService storageSystemService,
			final VolumeShadowCopyService volumeShadowCopyService,
			final SelectionModelEditorContentSetLoader contentSetLoader,
			final VssServiceRegistry vssServiceRegistry,
			final VssRequiredCheck vssRequiredCheck,
			final FileSelectionRegistry fileSelectionRegistry,
			final VssEnabledSetting vssEnabledSetting,
			final SelectionModelEditorCreator selectionModelEditorCreator
	) {
		this.strRes = strRes;
		this.systemService = systemService;
		this.accountSettingsManager = accountSettingsManager;
		this.storageSystemService = storageSystemService;
		this.volumeShadowCopyService = volumeShadowCopyService;
		this.contentSetLoader = contentSetLoader;
		this.vssServiceRegistry = vssServiceRegistry;
		this.vssRequiredCheck = vssRequiredCheck;
		this.fileSelectionRegistry = fileSelectionRegistry;
		this.vssEnabledSetting = vssEnabledSetting;
		this.selectionModelEditorCreator = selectionModelEditorCreator;
	}

	@Override
	public AnalysisConfiguration configure(final IssueHandler issueHandler) throws IOException {
		// The setting store is read once and reused for the storage system, the VSS setting and
		// the selection editor. This keeps all parts of the configuration on the same settings.
		final SettingStore settingStore = accountSettingsManager.getSettingStore();
		final TreePathFactory treePathFactory = storageSystemService.getTreePathFactory();
		final SelectionModelEditorContentSet selectionContentSet = contentSetLoader.load();
		final StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);

		// The VSS services are appended to this list further down, so the registry must return a
		// modifiable list.
		final List<FileSelectionEditorService> enabledFileSelectionEditorServices =
				fileSelectionRegistry.snapSizeServices(storageSystem);
		// VSS services without a selection are dropped here and take no further part: they are not
		// initialised, checked or scanned.
		final List<VssSizeService> enabledVssServices =
				vssServiceRegistry.snapSizeServices().stream().filter(VssServiceSnap::hasSelection).collect(Collectors.toList());

		// Initialised before being passed to the required-check, the writer-id lookup and the scan
		// configuration below.
		for (final VssSizeService enabledVssService : enabledVssServices) {
			enabledVssService.initialise();
		}

		// Each kept VSS size service joins the file-selection services, so the cast requires every
		// one to be a FileSelectionEditorService.
		enabledFileSelectionEditorServices.addAll(
				enabledVssServices.stream().map(FileSelectionEditorService.class::cast).collect(Collectors.toList())
		);

		// The && short-circuits, so the required-check is never invoked when shadow copy is
		// unsupported.
		final boolean vssMode = this.volumeShadowCopyService.isSupported() &&
				vssRequiredCheck.process(vssEnabledSetting.getValue(settingStore), enabledVssServices);

		// True if any kept VSS service asks for it. It takes effect only in VSS mode, because the
		// non-VSS branch passes false.
		final boolean enableBackupBootableSystemState = enabledVssServices.stream()
				.anyMatch(VssServiceSnap::enableBackupBootableSystemState);

		// The selection is built as the backup builds it, from the setting store read above.
		final ScanSelectionModelEditorFunction scanSelectionModelEditorFunction =
				selectionModelEditorCreator.create(settingStore, issueHandler, selectionContentSet);

		final VolumeShadowCopyService vssService;
		final AnalysisScanConfiguration scanConfiguration;
		if (vssMode) {
			vssService = volumeShadowCopyService;

			// The converter lambda ignores the backupType it is given and always uses
			// VSS_FSBT_FULL_BACKUP_REQUIRED. It also creates a new IssueCollector for each
			// conversion.
			scanConfiguration = new AnalysisScanConfiguration(
					accountSettingsManager.getAccountId(),
					new VssClientFactoryImpl(strRes, vssService),
					scanSelectionModelEditorFunction,
					enabledFileSelectionEditorServices,
					getSelectedVssWriterClassIds(enabledVssServices),
					new AnalysisVssServiceConfigurator(enabledVssServices),
					new AnalysisScanSelectionModelFactory(enabledVssServices, issueHandler),
					(vssWriterSelectionModel, vssDisabledUnchangedOptimizationSet, backupType) -> new EnabledVssSelectionToFileSelection(
							vssWriterSelectionModel,
							vssDisabledUnchangedOptimizationSet, VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED,
							treePathFactory,
							systemService,
							new IssueCollector(),
							strRes,
							false,
							false,
							false
					),
					enableBackupBootableSystemState
			);
		} else {
			vssService = new DisabledVolumeShadowCopyService();

			// Without VSS there are no writer ids and the configurator is empty. Selection models
			// come straight from the ScanSelectionModel constructor, and every VSS selection maps
			// to the same disabled converter.
			scanConfiguration = new AnalysisScanConfiguration(
					accountSettingsManager.getAccountId(),
					new DisabledVssClientFactory(),
					scanSelectionModelEditorFunction,
					enabledFileSelectionEditorServices,
					Collections.emptyList(),
					AnalysisVssServiceConfigurator.empty(),
					ScanSelectionModel::new,
					VssSelectionModelConfiguratorFactory.constant(new DisabledVssSelectionToFileSelection()),
					false
			);
		}

		// Asks the service actually chosen above rather than vssMode, so the log reflects what the
		// scan will use.
		if (vssService.isSupported()) {
			LOGGER.info(strRes.getString("volume.shadow.copy.service.enabled"));
		} else {
			LOGGER.info(strRes.getString("volume.shadow.copy.service.disabled"));
		}

		return new AnalysisConfiguration(storageSystem, scanConfiguration);
	}

	/**
	 * Collects the union of all services' writer ids. The HashSet keeps one copy when two services
	 * list the same writer, so two services sharing writer W and one adding X give {W, X}.
	 */
	private Iterable<UUID> getSelectedVssWriterClassIds(final List<VssSizeService> vssServices) {
		final Set<UUID> writerClassIds = Sets.newHashSet();
		vssServices.forEach(service -> service.getWriterIds().forEach(writerClassIds::add));
		return writerClassIds;
	}
}
