/*
 * Connects and disconnects one network path with fixed credentials through the network credentials
 * manager. A failed connect is not thrown to the caller; it aborts the shared abortion token
 * instead.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.io.IOException;
import java.util.Optional;

public class LocalNetworkConfigurationService {
  private final String networkPath;
  private final CredentialsModel credentialsModel;
  private final NetworkCredentialsManager networkCredentialsManager;
  private final AbortionToken abortionToken;

  public LocalNetworkConfigurationService(
      NetworkPath networkPath,
      CredentialsModel credentialsModel,
      NetworkCredentialsManager networkCredentialsManager,
      AbortionToken abortionToken) {
    // Only the path's name is kept; it identifies the share in both connect and disconnect.
    this.networkPath = networkPath.getName();
    this.credentialsModel = credentialsModel;
    this.networkCredentialsManager = networkCredentialsManager;
    this.abortionToken = abortionToken;
  }

  public void connect(boolean login) {
    try {
      // Optional.of throws on a null credentials model; an IOException aborts the token and
      // returns normally, so callers learn of failure from the token.
      networkCredentialsManager.connectNetwork(networkPath, Optional.of(credentialsModel), login);
    } catch (IOException e) {
      abortionToken.abort();
    }
  }

  public void disconnect(boolean revert) {
    // revert is passed through unchanged to the manager.
    networkCredentialsManager.disConnectNetwork(networkPath, revert);
  }
}
