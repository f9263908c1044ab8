/*
 * Implements BackupDownloadContext against a StorageServer for one backup date. The credentials,
 * server, date, cancellation token and retry manager are fixed at construction and never change,
 * so the methods can be called in any order. Layout, index size, index download and cache download
 * go through the server's backups manager, while the transport key is fetched from the server
 * itself and wrapped in a SecureKey. Nothing is cached here, so every call makes its own server
 * request.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.security.SecureKey;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.util.UUID;

/**
 * Reads one stored backup from the storage server. Every request is keyed by the account
 * credentials and the backup date in seconds.
 */
public class OnlineBackupDownloadContext implements BackupDownloadContext {

    private final AccountCredentials credentials;
    private final StorageServer storageServer;
    private final BackupDate backupDate;
    private final CancellationToken cancellationToken;
    private final RetryManager retryManager;

    /**
     * Arguments are stored without null checks, so a null fails only when a method first uses that
     * field.
     */
    public OnlineBackupDownloadContext(AccountCredentials credentials,
            StorageServer storageServer,
            BackupDate backupDate,
            CancellationToken cancellationToken,
            RetryManager retryManager) {
        this.credentials = credentials;
        this.storageServer = storageServer;
        this.backupDate = backupDate;
        this.cancellationToken = cancellationToken;
        this.retryManager = retryManager;
    }

    @Override
    public BackupDate getBackupDate() {
        return backupDate;
    }

    @Override
    public byte[] getLayout() throws IOException, StoragePlatformException {
        // The layout bytes are returned exactly as the backups manager gives them, with no
        // decoding here.
        return storageServer.getBackupsManager().getLayout(credentials,
                backupDate.getDateInSeconds());
    }

    @Override
    public SecureKey getTransportKey() throws IOException, StoragePlatformException {
        // Of these calls, only this one goes through the retry manager.
        return new SecureKey(storageServer.getTransportKey(credentials,
                backupDate.getDateInSeconds(), retryManager, cancellationToken));
    }

    @Override
    public long getIndexSize(UUID indexId) throws IOException, StoragePlatformException {
        // The size is looked up by index id within this backup date, which is the same key pair
        // used by downloadIndex and downloadCache.
        return storageServer.getBackupsManager().getIndexSize(credentials,
                backupDate.getDateInSeconds(), indexId);
    }

    @Override
    public void downloadIndex(UUID indexId, ProgressCallback progressCallback,
            SeekableByteChannel indexChannel) throws IOException, StoragePlatformException {
        // Runs with cancellation disabled, so this context's cancellation token does not stop an
        // index download.
        storageServer.getBackupsManager().downloadIndex(credentials,
                backupDate.getDateInSeconds(), indexId, progressCallback,
                indexChannel, CancellationToken.DISABLED);
    }

    /**
     * The parameter is named indexChannel, but it receives the cache data for the given index id.
     */
    @Override
    public void downloadCache(UUID indexId, ProgressCallback progressCallback,
            SeekableByteChannel indexChannel) throws IOException, StoragePlatformException {
        // Unlike downloadIndex, this download receives this context's cancellation token.
        storageServer.getBackupsManager().downloadCache(credentials,
                backupDate.getDateInSeconds(), indexId, progressCallback,
                indexChannel, cancellationToken);
    }
}
