/*
 * Network connection support for Linux that supports no connections: create returns the shared
 * empty manager whatever the flag is, and registering network volumes does nothing.
 */
package com.jalvelio.agentservice.network;

import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.network.EmptyNetworkConnectionManager;
import com.jalvelio.network.NetworkConnectionManagerFactory;

public class LinuxNetworkConnectionManagerFactory implements NetworkConnectionManagerFactory {

  /**
   * Package-private constructor, so instances come from the Linux provider.
   */
  LinuxNetworkConnectionManagerFactory() {
  }

  @Override
  public NetworkConnectionManager create(boolean includeDisabledFeatures) {
    return EmptyNetworkConnectionManager.INSTANCE;
  }

  @Override
  public void registerNetworkVolumes(StorageSystem storageSystem) {
    // nothing to do
  }
}
