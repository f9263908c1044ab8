/*
 * Builds, on each snap(), a Win32NetworkConnectionManagerFactory from the local copy, snapshot
 * export and import, credentials and network models read at that call. The feature and credential
 * services supply those models. The configuration factory, credentials service, string resource,
 * path factory and network service are handed on to the factory. A network model that cannot be
 * loaded is replaced by a new NetworkModel, so snap() still returns a factory.
 */
package com.jalvelio.agentservice.network;

import com.jalvelio.agentservice.snapshot.SnapshotService;
import com.jalvelio.common.NetworkService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.networks.NetworkModel;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.network.NetworkModelIO;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Spring service, only created on Windows. Each snap() builds a new factory from the settings
 * current at that moment.
 */
@Service
@Conditional(WindowsCondition.class)
public class Win32NetworkConnectionManagerFactoryProvider implements NetworkConnectionManagerFactoryProvider{
    /**
     * Used only to report a network model that failed to load.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32NetworkConnectionManagerFactoryProvider.class);
    /**
     * These three services are read only in snap(), to take the current models; they are not
     * passed to the factory themselves.
     */
    private final LocalCopyFeatureService localCopyFeatureService;
    private final SnapshotService snapshotService;
    private final NetworkModelIO networkModelIO;
    /**
     * Passed through to every factory built, where it turns each path and optional credentials
     * into a configuration.
     */
    private final NetworkConfigurationServiceFactory networkConfigurationServiceFactory;
    /**
     * Used twice: here to read the credentials manager model, and inside the factory to look up
     * credentials in that model by id.
     */
    private final CredentialsManagerService credentialsManagerService;
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final NetworkService networkService;

    @Autowired
    public Win32NetworkConnectionManagerFactoryProvider(
            LocalCopyFeatureService localCopyFeatureService,
            SnapshotService snapshotService,
            NetworkModelIO networkModelIO,
            NetworkConfigurationServiceFactory networkConfigurationServiceFactory,
            CredentialsManagerService credentialsManagerService,
            StringResource strRes,
            TreePathFactory treePathFactory,
            NetworkService networkService) {
        this.localCopyFeatureService = localCopyFeatureService;
        this.snapshotService = snapshotService;
        this.networkModelIO = networkModelIO;
        this.networkConfigurationServiceFactory = networkConfigurationServiceFactory;
        this.credentialsManagerService = credentialsManagerService;
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.networkService = networkService;
    }

    /**
     * The models are read once here and handed over. A factory obtained earlier keeps the old
     * values even if settings change afterwards.
     */
    @Override
    public NetworkConnectionManagerFactory snap() {
        // Arguments are evaluated in order, so the settings models are read before the network
        // model is loaded from disk.
        return new Win32NetworkConnectionManagerFactory(
                this.localCopyFeatureService.getModel(),
                this.snapshotService.getSnapshotExportSettings(),
                this.snapshotService.getSnapshotImportSettings(),
                this.getNetworkModel(),
                this.credentialsManagerService.getCredentialsManagerModel(),
                this.networkConfigurationServiceFactory,
                this.credentialsManagerService,
                strRes, treePathFactory, networkService);
    }

    /**
     * Loads the network model on every snap() call, so share changes saved to disk are picked up
     * by the next factory.
     */
    private NetworkModel getNetworkModel() {
        try {
            // Only IOException is caught; any other exception from load() leaves snap() without a
            // factory.
            return this.networkModelIO.load();
        } catch (IOException ex) {
            LOGGER.error(this.strRes.getString("could.not.load.network.model"));
            // The feature paths from the other models are still used by the factory built with
            // this model.
            return new NetworkModel();
        }
    }
}
