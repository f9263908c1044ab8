/*
 * Runs one streamed online backup over a backup session on the server. beginSession creates the
 * session, retrying through backupSessionRetryManager and resolving the storage server again
 * between attempts, then starts the per-minute settings updater. open and done send each layout to
 * the session around the local output. endSession and abort stop the updater and close the
 * session; abort then deletes the backup on the server. Mount outputs made by the factory method
 * write their payloads through the session held when the factory was made.
 */
package com.jalvelio.backup.online;

import com.jalvelio.backup.AbstractBackupContext;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountNotFoundException;
import com.jalvelio.cloud.BackupNotAllowedNotHomeServerException;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.ClientBackupType;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryTracker;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.cloud.UnauthorizedException;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.layout.Layout;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineBackupContext extends AbstractBackupContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineBackupContext.class);
    private final StoragePlatform storagePlatform;
    private final long connectionPoolSize;
    private final int heartbeatTimeoutInMillis;
    private final CancellationToken cancellationToken;
    private final AbortionToken abortionToken;
    private final RetryManager retryManager;
    /**
     * Controls only how often, and after what delay, session creation is retried; retryManager is
     * passed to each single server call.
     */
    private final RetryManager backupSessionRetryManager;
    private final LayoutService layouts;
    private final BackupSessionSettingUpdater settingUpdater;
    private final NetworkUtilisationProvider networkUtilisationProvider;

    /**
     * Set by beginSession and cleared by closeSession, so it is null outside that window.
     */
    private BackupSession backupSession;

    OnlineBackupContext(TreePathFactory treePathFactory,
                        SecurityServiceProvider securityServiceProvider,
                        StoragePlatform storagePlatform,
                        StorageServer storageServer,
                        AccountCredentials credentials,
                        BackupOutput backupOutput,
                        long backupDateInSeconds,
                        long connectionPoolSize,
                        int heartbeatTimeoutInMillis,
                        CancellationToken cancellationToken,
                        AbortionToken abortionToken,
                        StringResource strRes,
                        LayoutService layouts,
                        RetryManager retryManager,
                        RetryManager backupSessionRetryManager,
                        NetworkUtilisationProvider networkUtilisationProvider,
                        BackupSessionSettingUpdater backupSessionSettingUpdater) {

        super(storageServer, credentials, backupDateInSeconds, treePathFactory, backupOutput, securityServiceProvider, strRes, cancellationToken, retryManager);
        this.storagePlatform = storagePlatform;
        this.connectionPoolSize = connectionPoolSize;
        this.heartbeatTimeoutInMillis = heartbeatTimeoutInMillis;
        this.cancellationToken = cancellationToken;
        this.abortionToken = abortionToken;
        this.layouts = layouts;
        this.retryManager = retryManager;
        this.backupSessionRetryManager = backupSessionRetryManager;
        this.networkUtilisationProvider = networkUtilisationProvider;
        this.settingUpdater = backupSessionSettingUpdater;
    }

    @Override
    public MountPointBackupOutputFactory createMountPointBackupOutputFactory(UUID accountId,
                                                                             SecureKey backupKey,
                                                                             boolean caseSensitive,
                                                                             long backupDateInSeconds,
                                                                             int smallFileThreshold,
                                                                             UUID backupSetId,
                                                                             ImmutableList<BackupSetInfo> backupSetInfoList) {
        // Receives the session as it stands now, so calling this before beginSession gives the
        // factory a null session.
        return new OnlineMountPointBackupOutputFactory(securityServiceProvider,
                backupOutput,
                backupSession,
                accountId,
                backupKey,
                caseSensitive,
                backupDateInSeconds,
                backupSetId,
                backupSetInfoList,
                smallFileThreshold,
                connectionPoolSize,
                heartbeatTimeoutInMillis,
                cancellationToken,
                abortionToken,
                strRes,
                retryManager);
    }

    @Override
    public void beginSession() throws IOException, StoragePlatformException {
        backupSession = createBackupSession();
        // The updater starts only after a session exists; if creation throws, startUpdate is never
        // called.
        settingUpdater.startUpdate(backupSession, networkUtilisationProvider);
    }

    private BackupSession createBackupSession() throws IOException, StoragePlatformException {
        RetryTracker backupSessionTracker = backupSessionRetryManager.getTracker();
        // Reset so that each beginSession gets the full retry allowance.
        backupSessionTracker.reset();

        // Holds the first failure, with each later failure attached to it as suppressed. It stays
        // null until an attempt fails.
        Exception thrown = null;

        while (true) {
            try {
                return storageServer.getBackupsManager().createBackupSession(credentials, this.backupDateInSeconds, retryManager, cancellationToken);
            } catch (InterruptedIOException e) {
                throw createBackupSessionCancelledException(e, thrown);
            } catch (IOException | AccountNotFoundException | UnauthorizedException | BackupNotAllowedNotHomeServerException e) {
                if (thrown == null) {
                    thrown = e;
                } else {
                    thrown.addSuppressed(e);
                }

                // Only failures from this catch go on to the retry and re-resolve steps below;
                // every other path returns, throws or breaks.
                if (backupSessionTracker.acquire()) {
                    try {
                        LOGGER.warn(strRes.getString("could.not.create.backup.session.on.storageserver.retrying.in.0.seconds"), backupSessionRetryManager.getDelay().getDelay(TimeUnit.SECONDS));
                        backupSessionRetryManager.getDelay().delay();
                    } catch (InterruptedIOException e1) {
                        throw createBackupSessionCancelledException(e1, thrown);
                    }
                } else {
                    thrown.addSuppressed(new InterruptedIOException(strRes.getString("backup.session.creation.aborted.no.more.retries.available")));
                    break;
                }
            } catch (StoragePlatformException e) {
                // A platform error on the first attempt is thrown as it is. After earlier
                // failures, it is attached to the first one and retrying stops.
                if (thrown == null) {
                    throw e;
                }

                thrown.addSuppressed(e);
                break;
            }

            try {
                // Replaces the inherited server field, so the next attempt, and later calls such
                // as abort, use the newly resolved server.
                storageServer = storagePlatform.resolve(credentials, retryManager, cancellationToken);
            } catch (InterruptedIOException e) {
                throw createBackupSessionCancelledException(e, thrown);
            } catch (IOException | StoragePlatformException e) {
                thrown.addSuppressed(e);
                break;
            }

            // Checked once per failed round, after the wait and the re-resolve.
            if (cancellationToken.isCancelled()) {
                throw createBackupSessionCancelledException(thrown);
            }
        }

        // Every break comes after thrown was set, so it is not null here. It is rethrown with the
        // later failures attached.
        if (thrown instanceof IOException)
            throw (IOException) thrown;

        throw (StoragePlatformException) thrown;
    }

    /**
     * Null entries are skipped because callers pass thrown, which is null when the very first
     * attempt is the one interrupted.
     */
    private InterruptedIOException createBackupSessionCancelledException(Exception ... suppressed) {
        final InterruptedIOException error = new InterruptedIOException(strRes.getString("backup.session.creation.cancelled"));
        for (Exception e : suppressed) {
            if (e != null) {
                error.addSuppressed(e);
            }
        }
        return error;
    }

    @Override
    public void open(Layout layout) throws IOException, StoragePlatformException {
        // A layout for a different backup date fails with IllegalArgumentException, and
        // beginSession must already have run.
        Preconditions.checkArgument(layout.getBackupDateInSeconds() == backupDateInSeconds);
        Preconditions.checkState(backupSession != null, "backup session must be created first");
        // The layout reaches the session before the local output opens, so a failed send leaves
        // the local output unopened.
        backupSession.sendLayout(layouts.layoutBytes(layout), retryManager, cancellationToken);
        backupOutput.open(layout);
    }

    @Override
    public void done(Layout layout) throws IOException, StoragePlatformException {
        // Same date rule as open, but with no session check, so this needs a session that is still
        // open.
        Preconditions.checkArgument(layout.getBackupDateInSeconds() == backupDateInSeconds);
        backupOutput.done(layout);
        backupSession.sendLayout(layouts.layoutBytes(layout), retryManager, cancellationToken);
    }

    @Override
    public void endSession() {
        closeSession();
    }

    @Override
    public AbortionToken getAbortionToken() {
        return abortionToken;
    }

    @Override
    public void abort() throws IOException, StoragePlatformException {
        closeSession();
        // Deletion gets CancellationToken.DISABLED instead of the context's token, so it still
        // runs after the backup's own token was cancelled.
        storageServer.getBackupsManager().deleteBackup(credentials, backupDateInSeconds, retryManager.withoutCancellation(), CancellationToken.DISABLED);
    }

    @Override
    public RangeList getMissingEntries(long backupDateInSeconds, UUID indexId) throws IOException, StoragePlatformException {
        // Needs an open session; after endSession or abort the field is null.
        return backupSession.getMissingFiles(backupDateInSeconds, indexId);
    }

    @Override
    public ClientBackupType getClientBackupType() {
        return ClientBackupType.STREAM;
    }

    /** The open session, or null before it is created and after it is closed. */
    public BackupSession getBackupSession() {
        return backupSession;
    }

    private void closeSession() {
        // stopUpdate throws IllegalStateException if startUpdate never ran, as when session
        // creation failed in beginSession.
        settingUpdater.stopUpdate();

        final BackupSession backupSession = this.backupSession;
        // The field is cleared before close, so a repeated call skips closing. A failure to close
        // is only logged and never reaches the caller.
        this.backupSession = null;
        if (backupSession != null) {
            try {
                backupSession.close();
            } catch (IOException | StoragePlatformException e) {
                LOGGER.error(strRes.getString("could.not.close.backup.session"), e);
            }
        }
    }
}
