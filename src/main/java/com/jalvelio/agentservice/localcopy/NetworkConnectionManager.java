/*
 * Tracks the network connections opened for local-copy backups and for restored snapshot paths, so
 * that one disconnectAll call can tear them all down. connectLocalCopy builds a configuration
 * service from the local-copy feature's model and credentials, connects it and records it.
 * connect(Path, BackupInfo) records the snapshot path and delegates to the restore connection
 * service. disconnectAll disconnects the recorded configuration services first, then closes the
 * recorded restore paths, and empties both lists. Because the instance holds this state,
 * connections made through one manager are only released by that same manager's disconnectAll.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.snapshot.LocalNetworkConfigurationService;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.network.NetworkConnectionMangerService;
import com.jalvelio.restore.RestoreNetworkConnectionService;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.google.common.collect.Lists;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkConnectionManager implements NetworkConnectionMangerService {
    /**
     * Empty when no LocalCopyFeatureService is available; in that case every local-copy connect
     * call returns without doing anything.
     */
    private final Optional<LocalCopyFeatureService> localCopyFeatureServiceOptional;
    private final LocalNetworkConfigurationFactory localNetworkConfigurationFactory;
    private final RestoreNetworkConnectionService restoreNetworkConnectionService;

    /**
     * Services that were connected and not yet disconnected; connectLocalCopy fills it and
     * disconnectAll empties it.
     */
    private final List<LocalNetworkConfigurationService> localNetworkConfigurationServices = Lists.newArrayList();
    /**
     * Snapshot paths handed to connect(Path, BackupInfo); disconnectAll also uses whether this
     * list is empty as the flag it passes when disconnecting.
     */
    private final List<Path> restorePaths = Lists.newArrayList();

    @Autowired
    public NetworkConnectionManager(Optional<LocalCopyFeatureService> localCopyFeatureServiceOptional,
                                    LocalNetworkConfigurationFactory localNetworkConfigurationFactory,
                                    RestoreNetworkConnectionService restoreNetworkConnectionService) {
        this.localCopyFeatureServiceOptional = localCopyFeatureServiceOptional;
        this.localNetworkConfigurationFactory = localNetworkConfigurationFactory;
        this.restoreNetworkConnectionService = restoreNetworkConnectionService;
    }

    public void connectLocalCopy(boolean login) {
        if (!localCopyFeatureServiceOptional.isPresent()) {
            return;
        }
        LocalCopyFeatureService localCopyFeatureService = localCopyFeatureServiceOptional.get();

        // An empty result from the factory means nothing is connected and nothing is recorded for
        // later disconnection.
        Optional<LocalNetworkConfigurationService> localNetworkConfigurationService
                = localNetworkConfigurationFactory.createLocalNetworkConfigurationService(localCopyFeatureService.getModel(), localCopyFeatureService.getCredentials(), AbortionToken.DISABLED);
        localNetworkConfigurationService.ifPresent(service -> {
            service.connect(login);
            // The service is added only after connect returns, so if connect throws, disconnectAll
            // will not disconnect that service.
            localNetworkConfigurationServices.add(service);
        });
    }

    @Override
    public void connect(Path snapshotPath, BackupInfo backupInfo) {
        // The path is recorded before delegating, so disconnectAll still closes it even when the
        // delegated connect throws.
        restorePaths.add(snapshotPath);
        restoreNetworkConnectionService.connect(snapshotPath, backupInfo, true);
    }

    @Override
    public void connect(StoragePlatformBackupType backupType, boolean login) {
        // Only LOCAL backups open a connection here; every other type leaves the manager's state
        // unchanged.
        switch (backupType) {
            case LOCAL:
                connectLocalCopy(login);
                break;
            default:
                // do not support local copy network connections
        }
    }

    /**
     * Unlike the StoragePlatformBackupType overload, this one has no login parameter and always
     * connects with login set to true.
     */
    public void connect(BackupType backupType) {
        switch (backupType) {
            case LOCAL:
                connectLocalCopy(true);
                break;
            default:
                // do not support local copy network connections
        }
    }

    @Override
    public void connectAll() {
        // Covers only the local-copy connection; restore paths are connected one at a time through
        // connect(Path, BackupInfo).
        connectLocalCopy(true);
    }

    @Override
    public void disconnectAll() {
        // The flag is true only when no restore paths are recorded; for example, after one
        // connect(Path, BackupInfo) call every service receives false. Services are disconnected
        // before any restore path is closed.
        localNetworkConfigurationServices.forEach(service ->
                service.disconnect(restorePaths.isEmpty()));
        // Clearing both lists makes a second disconnectAll call do nothing and lets a later
        // connect cycle start from empty lists.
        localNetworkConfigurationServices.clear();

        restorePaths.forEach(restoreNetworkConnectionService::close);
        restorePaths.clear();
    }
}
