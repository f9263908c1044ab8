/*
 * Holds the per-backup settings that the platform backup calculators read while they are built and
 * while they run. The constructor rejects a null object mapper, extra mode or import redirection
 * and keeps the other values as given; the getters return the stored values. Both calculators pass
 * the extra mode and object mapper on to their superclass constructor. The Unix calculator also
 * logs the patch mode and local copy flag, and it composes the import redirection into each
 * mount's path redirection.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.shared.backup.PatchOpenFilesMode;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.util.function.Function;

/**
 * What the backup calculators of every platform share for one backup: the modes it runs in. The
 * context, outputs and previous backup reach the calculators directly.
 */
public class BackupCalculatorFunctions {

    /**
     * The scan configuration the backup calculators read their selection from.
     */
    public interface ScanConfiguration {
        /**
         * Both calculators call this once in their constructor and store isStaged() from it, which
         * they use only to word their debug log as staged or stream.
         */
        BackupStageManagerFactory getStageManagerFactory();
    }

    /**
     * Stored without a null check, so it may be null; the Unix calculator prints it in its debug
     * line, where a null shows as "null".
     */
    private final PatchOpenFilesMode patchOpenFilesMode;
    private final ObjectMapper objectMapper;
    /**
     * Read by the Unix calculator only for its debug line.
     */
    private final boolean localCopyEnabled;
    private final BackupExtraMode backupExtraMode;
    /**
     * The Unix calculator applies this to every mount path before any snapshot redirection,
     * calling it unconditionally, which is why the constructor rejects null.
     */
    private final Function<TreePath, TreePath> importRedirectionFunction;
    /**
     * Stored without a null check, unlike the mapper, extra mode and redirection.
     */
    private final NetworkConnectionManager networkConnectionManager;

    /**
     * A null mapper, extra mode or redirection fails here with a NullPointerException whose
     * message is the argument's name, so a misbuilt instance fails at construction rather than
     * later inside a calculator's constructor or scan.
     */
    public BackupCalculatorFunctions(TelemetrySession telemetrySession, StringResource strRes, StorageSystem storageSystem,
                                     PatchOpenFilesMode patchOpenFilesMode, ObjectMapper objectMapper, IssueHandler issueHandler,
                                     BackupContext backupContext, NetworkConnectionManager networkConnectionManager,
                                     CancellationToken cancellationToken, SecurityServiceProvider securityServiceProvider,
                                     PreviousBackupMountFactory previousBackupMountFactory, ScanConfiguration configuration,
                                     boolean localCopyEnabled, BackupLocationFactory backupLocationFactory, FileService fileService,
                                     MountPointBackupMountOutputControlFactory mountPointOutputFactory, BackupExtraMode backupExtraMode,
                                     HardLinkSupport hardLinkSupport, BackupEntryScanSettings backupEntryScanSettings,
                                     Function<TreePath, TreePath> importRedirectionFunction, TreeWalkerFactory treeWalkerFactory,
                                     ExtraDataKeyFilter extraDataKeyFilter) {
        this.patchOpenFilesMode = patchOpenFilesMode;
        this.objectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
        this.localCopyEnabled = localCopyEnabled;
        this.backupExtraMode = Preconditions.checkNotNull(backupExtraMode, "backupExtraMode");
        this.importRedirectionFunction = Preconditions.checkNotNull(importRedirectionFunction, "importRedirectionFunction");
        this.networkConnectionManager = networkConnectionManager;
    }

    /**
     * Both calculators pass this as the first argument of their superclass constructor.
     */
    public BackupExtraMode getBackupExtraMode() {
        return backupExtraMode;
    }

    /**
     * Also handed to both calculators' superclass constructor.
     */
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public PatchOpenFilesMode getPatchOpenFilesMode() {
        return patchOpenFilesMode;
    }

    /**
     * Shown in the Unix calculator's debug line as true or false.
     */
    public boolean isLocalCopyEnabled() {
        return localCopyEnabled;
    }

    /**
     * The backup task's connections to the network locations it reads and writes.
     */
    public NetworkConnectionManager getNetworkConnectionManager() {
        return networkConnectionManager;
    }

    /**
     * Where an import reads each path from (the identity for other backups).
     */
    public Function<TreePath, TreePath> getImportRedirectionFunction() {
        // Never null, because the constructor checks it.
        return importRedirectionFunction;
    }
}
