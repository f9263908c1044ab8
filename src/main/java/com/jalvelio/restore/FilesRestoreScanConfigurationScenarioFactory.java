/*
 * Builds factories that produce restore scan configurations for files-only restores, in which
 * every shadow copy part is either disabled or empty. The constructor's dependencies are held once
 * and shared by every factory and configuration this class creates. The four-argument method wraps
 * the three-argument one and sets a restore location policy on each configuration it creates.
 * Nothing is built when a factory is requested; work happens only when the factory's create is
 * called.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.ScanCalculationSupport;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.vss.DefaultVssComponentIssueResolver;
import com.jalvelio.common.vss.DefaultVssComponentMessageResolver;
import com.jalvelio.common.vss.DefaultVssSubcomponentMessageResolver;
import com.jalvelio.network.NetworkConnectionMangerServiceFactory;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.DisabledVolumeShadowCopyService;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.model.VssFileDescriptorPathResolver;
import com.jalvelio.vss.scan.RestoreScanConfigurationSupport;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.DisabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssExplicitInclusionServiceFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;

import java.util.Collections;

public class FilesRestoreScanConfigurationScenarioFactory {

	/**
	 * Used both by the scan support and by each of the three message resolvers built per
	 * configuration.
	 */
	private final StringResource                      strRes;
	private final VssFileDescriptorPathResolver       vssFileDescriptorPathResolver;
	/**
	 * Passed unchanged into each configuration, together with the restore connection factory and
	 * the file tester.
	 */
	private final NetworkConnectionMangerServiceFactory networkConnectionMangerServiceFactory;
	private final RestoreNetworkConnectionFactory restoreNetworkConnectionFactory;
	private final FileTesterService fileTesterService;

	/**
	 * Stores the dependencies as given; they are read only when a returned factory's create runs.
	 */
	public FilesRestoreScanConfigurationScenarioFactory(
			StringResource strRes, VssFileDescriptorPathResolver vssFileDescriptorPathResolver,
			NetworkConnectionMangerServiceFactory networkConnectionMangerServiceFactory,
			RestoreNetworkConnectionFactory restoreNetworkConnectionFactory, FileTesterService fileTesterService) {
		this.strRes = strRes;
		this.vssFileDescriptorPathResolver = vssFileDescriptorPathResolver;
		this.networkConnectionMangerServiceFactory = networkConnectionMangerServiceFactory;
		this.restoreNetworkConnectionFactory = restoreNetworkConnectionFactory;
		this.fileTesterService = fileTesterService;
	}

	/**
	 * As the three-argument form, with the items restored to the locations the policy gives.
	 */
	public RestoreScanConfigurationFactory createConfigurationFactory(TreePathFactory treePathFactory, BasicLayeredSelectionModelEditor filesSelectionModelEditor, BackupInfo backupInfo, RestoreLocationPolicy restoreLocationPolicy) {
		// The inner factory is built once here and reused by every create call of the outer
		// factory.
		RestoreScanConfigurationFactory factory = createConfigurationFactory(treePathFactory, filesSelectionModelEditor, backupInfo);
		// Each call first builds a fresh configuration through the inner factory, then applies the
		// same captured policy to it; the lambda returns whatever restoreLocationPolicy gives
		// back.
		return () -> factory.create().restoreLocationPolicy(restoreLocationPolicy);
	}

	/**
	 * Only captures the three arguments in a lambda. Any problem with them shows up at create
	 * time, not here.
	 */
	public RestoreScanConfigurationFactory createConfigurationFactory(TreePathFactory treePathFactory, BasicLayeredSelectionModelEditor filesSelectionModelEditor, BackupInfo backupInfo) {
		// Each call of the returned factory builds a new support and configuration. The selection
		// editor, backup info and connection factory are shared across calls.
		return () -> {
			// Files-only restore: the shadow copy service is disabled, there are no explicit
			// inclusions or offline entities, and VSS selection conversion uses the disabled
			// variant.
			RestoreScanConfigurationSupport support = new RestoreScanConfigurationSupport(
					strRes, vssFileDescriptorPathResolver,
					Collections.emptyList(), ScanSelectionModel::new,
					new DisabledVolumeShadowCopyService(),
					VssExplicitInclusionServiceFactory.empty(),
					VssSelectionModelConfiguratorFactory.constant(new DisabledVssSelectionToFileSelection()),
					VssOfflineEntityDetector.EMPTY);

			// Every component message and issue resolver gets an empty list, matching the empty
			// list given to the support.
			return new RestoreScanConfiguration(
					support,
					filesSelectionModelEditor,
					backupInfo,
					DefaultVssComponentMessageResolver.restoreComponentAdded(strRes, Collections.emptyList()),
					DefaultVssSubcomponentMessageResolver.restoreSubcomponentAdded(strRes, Collections.emptyList()),
					DefaultVssComponentMessageResolver.restoreComponentSucceeded(strRes, Collections.emptyList()),
					DefaultVssComponentIssueResolver.restoreFailed(Collections.emptyList()),
					DefaultVssComponentIssueResolver.restoreNone(Collections.emptyList()),
					(vssBackup, issueHandler) -> ScanCalculationSupport.call(() -> support.getWriterRestorableComponents(vssBackup.getVssTreeModel().filterOnBackupSucceeded(), issueHandler)),
					new VssComponentRestoreSetCalculation(new ComponentPathSupport(treePathFactory)),
					networkConnectionMangerServiceFactory, restoreNetworkConnectionFactory, fileTesterService);
		};
	}
}
