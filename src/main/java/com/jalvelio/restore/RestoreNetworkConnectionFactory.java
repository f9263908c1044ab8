package com.jalvelio.restore;

import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.common.TreePath;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * Finds, in a backup's metadata, the network share and credentials a restore path is reached
 * with.
 */
public interface RestoreNetworkConnectionFactory {
    Optional<NetworkConfiguration> createConfigurationFromBackupMetaData(Map<TreePath, byte[]> metadata, Path path)
            throws IOException;
}
