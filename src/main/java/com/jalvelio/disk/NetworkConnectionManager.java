package com.jalvelio.disk;

import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.scan.MountInput;

import java.nio.file.Path;

/**
 * Connects the network locations a job reads or writes, and disconnects them again on close.
 */
public interface NetworkConnectionManager extends AutoCloseable, MountInput.ConnectionManager {
    /**
     * Connects the network share of the path. True when the path is connected afterwards, or needs
     * no connection.
     */
    @Override
    boolean connect(Path path);

    void connectAlternativeNetworkLocation(NetworkConfiguration networkConfiguration);

    @Override
    void close();
}
