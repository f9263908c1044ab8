/*
 * Builds a LocalNetworkConfigurationService for a local copy target only when its path parses, its
 * root is a network path and credentials are supplied; every other case, an unparseable path
 * included, yields an empty Optional. The service gets the share path derived from the root's
 * name, the credentials, the shared credentials manager and the caller's abortion token.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.backup.snapshot.LocalNetworkConfigurationService;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.IllegalTreePathFormatException;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.localcopy.LocalCopyModel;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Factory for creation of LocalNetworkConfigurationService
 */
@Service
public class LocalNetworkConfigurationFactory {

    private final Logger LOGGER = LoggerFactory.getLogger(LocalNetworkConfigurationFactory.class);

    private final NetworkCredentialsManager networkCredentialsManager;
    private final TreePathFactory treePathFactory;

    @Autowired
    public LocalNetworkConfigurationFactory(final NetworkCredentialsManager networkCredentialsManager,
            final TreePathFactory treePathFactory) {
        this.networkCredentialsManager = networkCredentialsManager;
        this.treePathFactory = treePathFactory;
    }

    /**
     * Creates a new instance when the specified LocalCopyModel is a network path and there is given credentials
     * @param model local copy configuration model
     * @param credentialsModel network credentials model
     * @param abortionToken abortion token
     * @return newly created instance
     */
    public Optional<LocalNetworkConfigurationService> createLocalNetworkConfigurationService(final LocalCopyModel model,
            final Optional<CredentialsModel> credentialsModel, final AbortionToken abortionToken) {
        try {
            // A parse failure is caught below and logged at debug, giving an empty result.
            final TreePath treepath = treePathFactory.parse(model.getPath());
            if (NetworkPath.isNetworkPath(treepath.getRoot()) && credentialsModel.isPresent()) {
                // Only the root's name feeds the share path; the rest of the local copy path is
                // not passed on.
                return Optional.of(new LocalNetworkConfigurationService(
                        NetworkPath.toNetworkSharePath(treePathFactory, treepath.getRoot().getName()), credentialsModel.get(),
                        networkCredentialsManager, abortionToken));
            }
        } catch (IllegalTreePathFormatException e) {
            LOGGER.debug("Could not parse local copy path , excluding from backup list", e);
        }
        return Optional.empty();
    }
}
