package com.jalvelio.network;

import com.jalvelio.dto.credentials.CredentialsModel;

import java.io.IOException;
import java.util.Optional;

/**
 * Connects and disconnects network shares. {@link com.jalvelio.NetworkCredentialsManager} is the
 * same service; it extends this one so that either name can be asked for.
 */
public interface NetworkCredentialsManager {
    com.jalvelio.NetworkCredentialsManager EMPTY = com.jalvelio.NetworkCredentialsManager.EMPTY;

    int connectNetwork(String networkPath, boolean login) throws IOException;

    int connectNetwork(String networkPath, Optional<CredentialsModel> credentialsModel, boolean login) throws IOException;

    void disConnectNetwork(String networkPath, boolean revert);
}
