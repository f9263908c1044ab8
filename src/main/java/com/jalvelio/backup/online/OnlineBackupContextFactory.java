/*
 * Builds one OnlineBackupContext per backup, combining long-lived dependencies held here with the
 * per-backup arguments given to createContext. Each context gets a new
 * BackupSessionSettingUpdater, because an updater can be started only once. All updaters share the
 * one scheduled executor and network utilisation provider.
 */
package com.jalvelio.backup.online;

import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupContextFactory;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.security.SecurityServiceProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

public class OnlineBackupContextFactory implements BackupContextFactory {
    private final TreePathFactory treePathFactory;
    private final SecurityServiceProvider securityServiceProvider;
    private final AbortionToken abortionToken;
    private final StringResource strRes;
    private final LayoutService layoutService;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final BackupFinder backupFinder;
    private final BackupLocationFactory backupLocationFactory;
    /**
     * Passed unchanged, through each context, to the payload output of every mount, together with
     * the heartbeat timeout.
     */
    private final long connectionPoolSize;
    private final int heartbeatTimeoutInMillis;
    /**
     * Shared by every context; each running session polls it once a minute through its own
     * updater.
     */
    private final NetworkUtilisationProvider networkUtilisationProvider;
    /**
     * Every updater schedules its one-minute task here, so this pool serves all sessions running
     * at the same time.
     */
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * No checks run here; a null strRes is caught only when a context is requested.
     */
    public OnlineBackupContextFactory(StringResource strRes,
                                      TreePathFactory treePathFactory,
                                      SecurityServiceProvider securityServiceProvider,
                                      LayoutService layoutService,
                                      FileService fileService,
                                      ObjectMapper objectMapper,
                                      BackupFinder backupFinder,
                                      BackupLocationFactory backupLocationFactory,
                                      long connectionPoolSize,
                                      int heartbeatTimeoutInMillis,
                                      AbortionToken abortionToken,
                                      NetworkUtilisationProvider networkUtilisationProvider,
                                      ScheduledExecutorService scheduledExecutorService) {

        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.securityServiceProvider = securityServiceProvider;
        this.layoutService = layoutService;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.backupFinder = backupFinder;
        this.backupLocationFactory = backupLocationFactory;
        this.connectionPoolSize = connectionPoolSize;
        this.heartbeatTimeoutInMillis = heartbeatTimeoutInMillis;
        this.abortionToken = abortionToken;
        this.networkUtilisationProvider = networkUtilisationProvider;
        this.scheduledExecutorService = scheduledExecutorService;
    }

    /**
     * Each call returns an independent context with its own session state; only the dependencies
     * held in the fields are shared.
     */
    @Override
    public BackupContext createContext(StoragePlatform storagePlatform,
                                       StorageServer resolvedStorageServer,
                                       AccountCredentials credentials,
                                       long backupDateInSeconds,
                                       CancellationToken cancellationToken,
                                       RetryManager retryManager,
                                       RetryManager backupSessionRetryManager,
                                       BackupOutput backupOutput) throws IOException {

        // Fails with NullPointerException before any context or updater is built.
        Preconditions.checkNotNull(strRes, "strRes");

        // A new updater for each context, because startUpdate accepts one call per instance.
        // Reusing one across backups would throw IllegalStateException at the second beginSession.
        final BackupSessionSettingUpdater sessionSettingUpdater = new BackupSessionSettingUpdater(strRes, scheduledExecutorService);
        // resolvedStorageServer is only the starting server; session creation may replace it by
        // resolving again through storagePlatform. backupSessionRetryManager limits those creation
        // attempts, while retryManager goes to each server call.
        return new OnlineBackupContext(treePathFactory,
                securityServiceProvider,
                storagePlatform,
                resolvedStorageServer,
                credentials,
                backupOutput,
                backupDateInSeconds,
                connectionPoolSize,
                heartbeatTimeoutInMillis,
                cancellationToken,
                abortionToken,
                strRes,
                layoutService,
                retryManager,
                backupSessionRetryManager,
                networkUtilisationProvider,
                sessionSettingUpdater);
    }
}
