/*
 * Turns a path string into a network configuration when the path's root is a network share. create
 * parses the string with the TreePathFactory and tests the root. A network root is converted to a
 * share path and wrapped, together with the optional credentials and the shared credentials
 * manager, in a NetworkConfigurationService. Local roots and unparseable strings both give an
 * empty Optional.
 */
package com.jalvelio.agentservice.network;

import com.jalvelio.common.IllegalTreePathFormatException;
import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.network.NetworkConfigurationService;
import com.jalvelio.network.NetworkCredentialsManager;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkConfigurationServiceFactory {

    private final Logger LOGGER = LoggerFactory.getLogger(NetworkConfigurationServiceFactory.class);

    private final NetworkCredentialsManager networkCredentialsManager;
    private final TreePathFactory treePathFactory;

    @Autowired
    public NetworkConfigurationServiceFactory(NetworkCredentialsManager networkCredentialsManager,
                                              TreePathFactory treePathFactory) {
        this.networkCredentialsManager = networkCredentialsManager;
        this.treePathFactory = treePathFactory;
    }

    /**
     * Only the root's name feeds the share path, so deeper components of the path have no effect.
     * A parse failure is logged at debug and treated like a local path.
     */
    public Optional<NetworkConfiguration> create(String path, Optional<CredentialsModel> credentialsModel) {
        try {
            TreePath treepath = treePathFactory.parse(path);
            if (NetworkPath.isNetworkPath(treepath.getRoot())) {
                return Optional.of(new NetworkConfigurationService(NetworkPath.toNetworkSharePath(
                        treePathFactory, treepath.getRoot().getName()), credentialsModel, networkCredentialsManager));
            }
        } catch (IllegalTreePathFormatException e) {
            LOGGER.debug("Could not parse path " + ", excluding from backup list", e);
        }
        return Optional.empty();
    }
}
