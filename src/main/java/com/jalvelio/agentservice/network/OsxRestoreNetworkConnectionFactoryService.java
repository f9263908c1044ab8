/*
 * Spring service, active only under OsxCondition, that rebuilds no network configuration from
 * backup metadata. For any metadata map and path it returns an empty Optional, so a restore never
 * reconnects a network location here.
 */
package com.jalvelio.agentservice.network;

import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.common.TreePath;
import com.jalvelio.config.OsxCondition;
import com.jalvelio.restore.RestoreNetworkConnectionFactory;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(OsxCondition.class)
public class OsxRestoreNetworkConnectionFactoryService implements RestoreNetworkConnectionFactory {

    @Override
    public Optional<NetworkConfiguration> createConfigurationFromBackupMetaData(Map<TreePath, byte[]> metadata, Path path) {
        return Optional.empty();
    }

}
