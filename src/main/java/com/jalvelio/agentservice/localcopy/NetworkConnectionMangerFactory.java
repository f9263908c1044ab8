/*
 * Spring service that hands out new NetworkConnectionManager instances built from the same three
 * injected collaborators. Each manager keeps its own lists of open connections, so a caller that
 * uses create gets a connection set that it tracks and disconnects independently, rather than
 * sharing the state of the NetworkConnectionManager bean.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.network.NetworkConnectionMangerService;
import com.jalvelio.network.NetworkConnectionMangerServiceFactory;
import com.jalvelio.restore.RestoreNetworkConnectionService;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkConnectionMangerFactory implements NetworkConnectionMangerServiceFactory {
    private final Optional<LocalCopyFeatureService> localCopyFeatureService;
    private final LocalNetworkConfigurationFactory localNetworkConfigurationFactory;
    private final RestoreNetworkConnectionService restoreNetworkConnectionService;

    @Autowired
    public NetworkConnectionMangerFactory(Optional<LocalCopyFeatureService> localCopyFeatureService,
                                          LocalNetworkConfigurationFactory localNetworkConfigurationFactory,
                                          RestoreNetworkConnectionService restoreNetworkConnectionService) {
        this.localCopyFeatureService = localCopyFeatureService;
        this.localNetworkConfigurationFactory = localNetworkConfigurationFactory;
        this.restoreNetworkConnectionService = restoreNetworkConnectionService;
    }

    @Override
    public NetworkConnectionMangerService create() {
        // Every call builds a fresh manager; nothing is cached, so two callers never see each
        // other's recorded connections.
        return new NetworkConnectionManager(localCopyFeatureService,
                localNetworkConfigurationFactory,
                restoreNetworkConnectionService);
    }
}
