package com.jalvelio.network;

import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.disk.NetworkConnectionManager;

import java.nio.file.Path;

/**
 * The connection manager where the operating system mounts network shares itself, as on Linux
 * and macOS: every path counts as reachable and there is nothing to disconnect.
 */
public final class EmptyNetworkConnectionManager implements NetworkConnectionManager {
    public static final EmptyNetworkConnectionManager INSTANCE = new EmptyNetworkConnectionManager();

    private EmptyNetworkConnectionManager() {
    }

    @Override
    public boolean connect(Path path) {
        return true;
    }

    @Override
    public void connectAlternativeNetworkLocation(NetworkConfiguration networkConfiguration) {
        // Shares are mounted by the system; an alternative location needs no connection here.
    }

    @Override
    public void close() {
        // Nothing was connected.
    }
}
