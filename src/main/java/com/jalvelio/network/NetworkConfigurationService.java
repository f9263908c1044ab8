/*
 * Ties one network share path to optional credentials and sends connect and disconnect through the
 * credentials manager, always with the login and revert flags set to true. The username comes from
 * the credentials when they are present. A connect failure is logged and returned as -1 instead of
 * being thrown.
 */
package com.jalvelio.network;

import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A network share with the credentials to reach it, connected through the credentials manager.
 */
public class NetworkConfigurationService implements NetworkConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkConfigurationService.class);

    private final NetworkPath networkPath;
    private final Optional<CredentialsModel> credentials;
    private final com.jalvelio.network.NetworkCredentialsManager credentialsManager;

    public NetworkConfigurationService(NetworkPath networkPath, Optional<CredentialsModel> credentials,
                                       com.jalvelio.network.NetworkCredentialsManager credentialsManager) {
        // All three arguments are required. An empty Optional, not null, means the share has no
        // credentials.
        this.networkPath = Preconditions.checkNotNull(networkPath, "networkPath");
        this.credentials = Preconditions.checkNotNull(credentials, "credentials");
        this.credentialsManager = Preconditions.checkNotNull(credentialsManager, "credentialsManager");
    }

    @Override
    public String getNetworkPath() {
        // The share path is the name of the NetworkPath.
        return networkPath.getName();
    }

    @Override
    public Optional<String> getUsername() {
        return credentials.map(CredentialsModel::getUsername);
    }

    @Override
    public int connect() {
        try {
            return credentialsManager.connectNetwork(getNetworkPath(), credentials, true);
        } catch (IOException e) {
            LOGGER.warn("Could not connect network share {}", getNetworkPath(), e);
            // An IOException is logged and reported as -1, so callers learn of it only through the
            // returned code. Any other value comes straight from the credentials manager.
            return -1;
        }
    }

    @Override
    public void disconnect() {
        // Passing revert as true mirrors the login flag that connect uses.
        credentialsManager.disConnectNetwork(getNetworkPath(), true);
    }
}
