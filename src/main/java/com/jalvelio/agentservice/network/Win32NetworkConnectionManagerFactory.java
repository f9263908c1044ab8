/*
 * Builds a Windows network connection manager from the network configurations of the local copy
 * target, the snapshot export and import targets, and every share of every configured server, each
 * paired with optional credentials. create gathers these configurations in that order and passes
 * the list, with the string resources, tree path factory and network service, to a new
 * Win32NetworkConnectionManager. registerNetworkVolumes walks the same server and share models and
 * builds the same UNC path for each share. It registers each path as a network volume with that
 * share's traversal flags.
 */
package com.jalvelio.agentservice.network;

import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.common.NetworkService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.NetworkVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.networks.NetworkModel;
import com.jalvelio.dto.networks.NetworkServerModel;
import com.jalvelio.dto.networks.NetworkShareModel;
import com.jalvelio.dto.snapshot.SnapshotExportTransferModel;
import com.jalvelio.dto.snapshot.SnapshotImportTransferModel;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;

/**
 * Registered only when WindowsCondition matches; instances keep the injected models and services
 * and hold no other state.
 */
@Conditional(WindowsCondition.class)
public class Win32NetworkConnectionManagerFactory implements NetworkConnectionManagerFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(Win32NetworkConnectionManagerFactory.class);
	private final LocalCopyModel localCopyModel;
	private final SnapshotExportTransferModel snapshotExportSettings;
	private final SnapshotImportTransferModel snapshotImportSettings;
	private final NetworkModel networkModel;
	private final CredentialsManagerModel credentialsManagerModel;
	private final NetworkConfigurationServiceFactory networkConfigurationServiceFactory;
	private final CredentialsManagerService credentialsManagerService;
	private final StringResource strRes;
	private final TreePathFactory treePathFactory;
	private final NetworkService networkService;

	Win32NetworkConnectionManagerFactory(
			LocalCopyModel localCopyModel,
			SnapshotExportTransferModel snapshotExportSettings,
			SnapshotImportTransferModel snapshotImportSettings,
			NetworkModel networkModel,
			CredentialsManagerModel credentialsManagerModel,
			NetworkConfigurationServiceFactory networkConfigurationServiceFactory,
			CredentialsManagerService credentialsManagerService,
			StringResource strRes,
			TreePathFactory treePathFactory,
			NetworkService networkService) {
		this.localCopyModel = localCopyModel;
		this.snapshotExportSettings = snapshotExportSettings;
		this.snapshotImportSettings = snapshotImportSettings;
		this.networkModel = networkModel;
		this.credentialsManagerModel = credentialsManagerModel;
		this.networkConfigurationServiceFactory = networkConfigurationServiceFactory;
		this.credentialsManagerService = credentialsManagerService;
		this.strRes = strRes;
		this.treePathFactory = treePathFactory;
		this.networkService = networkService;
	}

	/**
	 * The flag forces the three feature targets in even when their features are disabled;
	 * configured shares are added either way. The factory returns an Optional, and empty results
	 * are dropped, so the list can hold fewer entries than targets.
	 */
	@Override
	public NetworkConnectionManager create(boolean includeDisabledFeatures) {
		List<NetworkConfiguration> networkServices = Lists.newArrayList();
		if (includeDisabledFeatures || localCopyModel.isEnabled()) {
			// The local copy stores only a credential id, which is resolved against the
			// credentials manager model; a missing id or a failed lookup yields no credentials.
			this.networkConfigurationServiceFactory.create(
					this.localCopyModel.getPath(),
					this.localCopyModel.getCredentialsId().flatMap(credId -> this.credentialsManagerService.getCredentialModel(credentialsManagerModel, credId)))
					.ifPresent(networkServices::add);
		}
		if (includeDisabledFeatures || snapshotExportSettings.isEnabled()) {
			// The export and import settings carry their credentials directly, and these are used
			// only when isCredentialsEnabled is true.
			this.networkConfigurationServiceFactory.create(
					snapshotExportSettings.getPath(),
					snapshotExportSettings.isCredentialsEnabled()? snapshotExportSettings.getCredentials(): Optional.empty())
					.ifPresent(networkServices::add);
		}
		if (includeDisabledFeatures || snapshotImportSettings.isEnabled()) {
			this.networkConfigurationServiceFactory.create(
					snapshotImportSettings.getPath(),
					snapshotImportSettings.isCredentialsEnabled()? snapshotImportSettings.getCredentials(): Optional.empty())
					.ifPresent(networkServices::add);
		}

		// Shares are appended last, so the list order is local copy, export, import, then shares
		// by server.
		networkServices.addAll(this.collectNetworkConnections());

		return new Win32NetworkConnectionManager(networkServices, strRes, treePathFactory, networkService);
	}

	private List<NetworkConfiguration> collectNetworkConnections() {
		List<NetworkConfiguration> networkServices = Lists.newArrayList();

		for (NetworkServerModel server: this.networkModel.getServers()) {
            for (NetworkShareModel share: server.getShares()) {
                // The share id is the credential key, and it is used only when credentials are
                // enabled for the share.
                Optional<CredentialsModel> credentialModel = share.isCredentialsEnabled()?
                        this.credentialsManagerService.getCredentialModel(this.credentialsManagerModel, share.getId()) :
                        Optional.empty();
                String networkPath =  this.getNetworkPath(server, share);
                this.networkConfigurationServiceFactory.create(networkPath, credentialModel).ifPresent(networkServices::add);
            }
		}
		
		return networkServices;

	}

	/**
	 * MessageFormat leaves backslashes as they are, so server "fs01" and share "data" give
	 * \\fs01\data. The restore service builds its match key with the same pattern.
	 */
	private String getNetworkPath(NetworkServerModel serverModel, NetworkShareModel shareModel) {
        return MessageFormat.format("\\\\{0}\\{1}", serverModel.getName(), shareModel.getName());
    }

	/**
	 * Registers every configured share, whatever its credential or feature state, and sends each
	 * issue the storage system reports to the warn log.
	 */
	@Override
	public void registerNetworkVolumes(StorageSystem storageSystem) {
		for (NetworkServerModel serverModel : this.networkModel.getServers()) {
			for (NetworkShareModel shareModel : serverModel.getShares()) {
				String networkPath = this.getNetworkPath(serverModel, shareModel);
				NetworkVolume volume = storageSystem.addNetworkVolume(networkPath, issue -> LOGGER.warn("{}", issue));
                // Copies the per-share flags onto the returned volume so traversal follows the
                // share's settings.
                volume.setFilesMarkedOfflineSkipped(shareModel.isFilesMarkedOfflineSkipped());
                volume.setUseLegacyTraversal(shareModel.isUseLegacyTraversal());
			}
		}
	}
}
