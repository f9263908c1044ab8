/*
 * Reconnects a network location before a restore and disconnects it afterwards. connect first asks
 * NetworkCredentialsManager to connect through the system; when that returns a non-zero code or
 * throws, it falls back to the backup's metadata, reading NetworkModel.json to find the matching
 * server and share and then pulling that share's credentials from the backed-up keyring and
 * encrypted credential store. Paths whose root is not a network path are ignored by both connect
 * and close.
 */
package com.jalvelio.service.restore;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.keyring.KeyModel;
import com.jalvelio.dto.networks.NetworkModel;
import com.jalvelio.dto.networks.NetworkServerModel;
import com.jalvelio.dto.networks.NetworkShareModel;
import com.jalvelio.keyring.KeyringIO;
import com.jalvelio.restore.RestoreNetworkConnectionService;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreNetworkConnectionServiceImpl implements RestoreNetworkConnectionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreNetworkConnectionServiceImpl.class);

    private final NetworkCredentialsManager networkCredentialsManager;
    private final TreePathFactory treePathFactory;
    private final ObjectMapper objectMapper;
    private final KeyringIO keyringIO;
    private final CredentialsManagerService credentialsManagerService;
    private final StringResource strRes;

    public RestoreNetworkConnectionServiceImpl(
            final NetworkCredentialsManager networkCredentialsManager,
            final TreePathFactory treePathFactory,
            final ObjectMapper objectMapper,
            final KeyringIO keyringIO,
            final CredentialsManagerService credentialsManagerService,
            final StringResource strRes) {

        this.networkCredentialsManager = networkCredentialsManager;
        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.keyringIO = keyringIO;
        this.credentialsManagerService = credentialsManagerService;
        this.strRes = strRes;
    }

    /**
     * Connects the network location at the root of the given path, first through the system
     * and, if that fails, with the network metadata stored in the backup.
     *
     * @param networkPath path whose root is the network location to be restored
     * @param backupInfo  BackupInfo for the backup to be connected
     * @param login       flag indicating whether connection is an interactive or background task
     */
    @Override
    public void connect(final Path networkPath, final BackupInfo backupInfo, final boolean login) {
        // Only the root of the parsed path is used; everything below it plays no part in
        // connecting.
        final TreePath path = treePathFactory.parse(networkPath.toString()).getRoot();
        if (!NetworkPath.isNetworkPath(path)) {
            return;
        }

        try {
            // Try to connect using the OS mechanism
            int errorCode = networkCredentialsManager.connectNetwork(path.getName(), login);
            // An error code of 0 means the system connection succeeded and no metadata fallback is
            // needed; any other code falls through to the metadata path.
            if (errorCode == 0) {
                return;
            }
        } catch (final IOException ex) {
            LOGGER.warn(MessageFormat.format(strRes.getString("network.could.not.connect.0"), ex.getMessage()), ex);
        }

        // If system connection failed, attempt connection using backup metadata.
        connectWithBackupMetaData(backupInfo, path, login);
    }

    /**
     * Does nothing if the backup has no NetworkModel.json metadata entry. An IOException from
     * reading the model or the credentials is logged here and not rethrown to the caller of
     * connect.
     */
    private void connectWithBackupMetaData(final BackupInfo backupInfo, final TreePath networkPath, final boolean login) {
        try {
            final MetaInput metaInput = backupInfo.getMetaInput();
            final TreePath networkModelPath = treePathFactory.parse("NetworkModel.json");
            // Use metadata attached to the backup set
            if (metaInput.listMeta().stream().anyMatch(metaPath -> metaPath.equals(networkModelPath))) {
                // Read the NetworkModel
                final NetworkModel networkModel = objectMapper.readValue(
                        metaInput.readMeta(networkModelPath), NetworkModel.class);

                // Iterate through NetworkModel and connect to the matching share
                for (final NetworkServerModel server : networkModel.getServers()) {
                    for (final NetworkShareModel share : server.getShares()) {
                        // The root name is lowercased and matched, ignoring case, against the server
                        // and share names as stored in the model.
                        final String rootNetworkPath = networkPath.getName().toLowerCase();
                        // The pattern renders as a backslash-prefixed server and share name:
                        // server NAS and share Docs give \\NAS\Docs, which matches a root named
                        // \\nas\docs because the comparison ignores case. The lowercased name, not
                        // the model's casing, is what is passed to connectNetwork.
                        if (rootNetworkPath.equalsIgnoreCase(MessageFormat.format("\\\\{0}\\{1}", server.getName(), share.getName()))) {
                            // Credentials are looked up by the share's id, and an empty result is
                            // passed on to connectNetwork as it is.
                            final Optional<CredentialsModel> credentialsModel = getCredentials(metaInput, share.getId());

                            networkCredentialsManager.connectNetwork(rootNetworkPath, credentialsModel, login);
                            // The break leaves only the share loop; the remaining servers are
                            // still scanned, so another server whose name and share also match
                            // would trigger a second connection attempt.
                            break;
                        }
                    }
                }
            }
        } catch (final IOException ex) {
            LOGGER.warn(MessageFormat.format(strRes.getString("network.could.not.connect.meta.0"), ex.getMessage()), ex);
        }
    }

    /**
     * Requires both keyring.json and Credentials.store in the backup metadata. The keyring's
     * secret is used as the key to open the credential store, which is then searched for the given
     * id; a missing file, key or store gives an empty Optional, while read failures propagate as
     * IOException.
     */
    private Optional<CredentialsModel> getCredentials(final MetaInput metaInput, final UUID id) throws IOException {
        final TreePath keyringPath = treePathFactory.parse("keyring.json");
        final TreePath credentialsPath = treePathFactory.parse("Credentials.store");
        final Set<TreePath> metaList = metaInput.listMeta();
        if (metaList.stream().anyMatch(metaPath -> metaPath.equals(keyringPath)) &&
                metaList.stream().anyMatch(metaPath -> metaPath.equals(credentialsPath))) {
            final Optional<KeyModel> keyModel = keyringIO.getKeyModel(metaInput.readMeta(keyringPath));
            if (keyModel.isPresent()) {
                final String encryptionKey = keyModel.get().getSecret();
                final Optional<CredentialsManagerModel> credentialsManagerModel
                        = credentialsManagerService.getCredentialsManagerModel(encryptionKey, metaInput.readMeta(credentialsPath));
                if (credentialsManagerModel.isPresent()) {
                    return credentialsManagerService.getCredentialModel(credentialsManagerModel.get(), id);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public void close(final Path networkPath) {
        final TreePath path = treePathFactory.parse(networkPath.toString()).getRoot();
        // Unlike connect, a null root is checked here before the network path test.
        if (path == null || !NetworkPath.isNetworkPath(path)) {
            return;
        }

        networkCredentialsManager.disConnectNetwork(path.getName(), true);
    }
}
