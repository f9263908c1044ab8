/*
 * Rebuilds the network configuration for a restore target from metadata stored with a backup. The
 * target's root name is lowercased and checked as a network path, and the method goes on only if
 * it is one. It then reads NetworkModel.json from the metadata and looks for a share whose
 * \\server\share path matches that root. Credentials for the matching share come from the
 * keyring.json and Credentials.store entries: the key's secret opens the credentials store, and
 * the share id picks the credential. A missing entry, no match or an IOException yields an empty
 * result.
 */
package com.jalvelio.agentservice.network;

import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.keyring.KeyModel;
import com.jalvelio.dto.networks.NetworkModel;
import com.jalvelio.dto.networks.NetworkServerModel;
import com.jalvelio.dto.networks.NetworkShareModel;
import com.jalvelio.keyring.KeyringIO;
import com.jalvelio.restore.RestoreNetworkConnectionFactory;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Exposed as a Spring service, only when WindowsCondition matches.
 */
@Service
@Conditional(WindowsCondition.class)
public class Win32RestoreNetworkConnectionFactoryService implements RestoreNetworkConnectionFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32RestoreNetworkConnectionFactoryService.class);
    private final NetworkConfigurationServiceFactory networkConfigurationServiceFactory;
    private final TreePathFactory treePathFactory;
    private final ObjectMapper objectMapper;
    private final KeyringIO keyringIO;
    private final CredentialsManagerService credentialsManagerService;
    private final StringResource strRes;

    @Autowired
    public Win32RestoreNetworkConnectionFactoryService(
            NetworkConfigurationServiceFactory networkConfigurationServiceFactory,
            TreePathFactory treePathFactory,
            ObjectMapper objectMapper,
            KeyringIO keyringIO,
            CredentialsManagerService credentialsManagerService,
            StringResource strRes) {
        this.networkConfigurationServiceFactory = networkConfigurationServiceFactory;
        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.keyringIO = keyringIO;
        this.credentialsManagerService = credentialsManagerService;
        this.strRes = strRes;
    }

    @Override
    public Optional<NetworkConfiguration> createConfigurationFromBackupMetaData(Map<TreePath, byte[]> metadata, Path path) {
        // The lowercased root name is both the value tested here and the path later passed to the
        // factory.
        String rootNetworkPath = this.treePathFactory.parse(path.toString()).getRoot().getName().toLowerCase();
        if (!NetworkPath.isNetworkPath(rootNetworkPath)) {
            return Optional.empty(); // only network paths are supported
        }

        try {
            // Metadata keys are TreePaths, so the lookup key is parsed with the same factory so
            // that equality holds.
            TreePath networkModelPath = this.treePathFactory.parse("NetworkModel.json");
            if (metadata.containsKey(networkModelPath)) {
                byte[] networkModelContent = metadata.get(networkModelPath);
                NetworkModel networkModel = this.objectMapper.readValue(networkModelContent, NetworkModel.class);
                for (NetworkServerModel server : networkModel.getServers()) {
                    for (NetworkShareModel share : server.getShares()) {
                        // The comparison ignores case because the root was lowercased while the
                        // model names keep their own case.
                        if (rootNetworkPath.equalsIgnoreCase(MessageFormat.format("\\\\{0}\\{1}", server.getName(), share.getName()))) {
                            Optional<CredentialsModel> credentialModel = this.getCredentials(metadata, share.getId());
                            // This returns on the first matching share, even if the factory gives
                            // an empty result, so later duplicates are never tried.
                            return this.networkConfigurationServiceFactory.create(rootNetworkPath, credentialModel);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            // Reached when reading the JSON or the credential data fails. The localized warning is
            // logged and the method falls through to an empty result.
            LOGGER.warn(MessageFormat.format(this.strRes.getString("network.could.not.connect.meta.0"), ex.getMessage()), ex);
        }

        return Optional.empty();
    }

    /**
     * Needs both the keyring and the credential store entries. An absent entry, key, store model
     * or credential at any step returns empty rather than throwing.
     */
    private Optional<CredentialsModel> getCredentials(Map<TreePath, byte[]> metadata, UUID id) throws IOException {
        TreePath keyringPath = this.treePathFactory.parse("keyring.json");
        TreePath credentialsPath = this.treePathFactory.parse("Credentials.store");
        if (metadata.containsKey(keyringPath) && metadata.containsKey(credentialsPath)) {
            Optional<KeyModel> keyModel = this.keyringIO.getKeyModel(metadata.get(keyringPath));
            if (keyModel.isPresent()) {
                // The key's secret is passed as the key for reading the stored credentials bytes.
                String encryptionKey = keyModel.get().getSecret();
                Optional<CredentialsManagerModel> credentialsManagerModel = this.credentialsManagerService.getCredentialsManagerModel(
                        encryptionKey, metadata.get(credentialsPath));
                if (credentialsManagerModel.isPresent()) {
                    return this.credentialsManagerService.getCredentialModel(credentialsManagerModel.get(), id);
                }
            }
        }

        return Optional.empty();
    }
}
