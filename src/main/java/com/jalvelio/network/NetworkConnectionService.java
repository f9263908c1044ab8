package com.jalvelio.network;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;

import java.io.Closeable;
import java.io.IOException;

public class NetworkConnectionService implements Closeable {

    private final NetworkCredentialsManager networkCredentialsManager;
    private       TreePath                  treePath;

    public NetworkConnectionService(NetworkCredentialsManager networkCredentialsManager, TreePath treePath) {
        this.networkCredentialsManager = networkCredentialsManager;
        this.treePath = treePath;
    }


    /**
     * Establishes a network connection if the specified tree path represents a network path.
     *
     * @return the result.
     * @throws IOException if an I/O error occurs while establishing the network connection.
     */
    public int connect() throws IOException {
        // Local paths return -1 without connecting. Network paths connect by the root element's
        // name.
        if (NetworkPath.isNetworkPath(treePath)) {
            return networkCredentialsManager.connectNetwork(treePath.getRoot().getName(), true);
        }
        return -1;
    }

    @Override
    public void close() {
        // Mirrors connect: local paths are untouched, and network paths disconnect by the same
        // root name, whether or not connect ran.
        if (NetworkPath.isNetworkPath(treePath)) {
            networkCredentialsManager.disConnectNetwork(treePath.getRoot().getName(), true);
        }
    }
}
