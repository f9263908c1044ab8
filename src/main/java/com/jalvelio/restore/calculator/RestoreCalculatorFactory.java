/*
 * Builds one RestoreCalculator from the caller's settings and wraps it in an executor. The
 * executor's calculate first marks RESTORING as the current task stage, then runs the calculator,
 * then runs the post-restore hook. Its getProgress reads from the same calculator, so progress can
 * be polled while calculate runs. The restore type comes from the backup descriptor's type. The
 * local copy configuration is fixed when the factory is built and is shared by every calculator it
 * creates.
 */
package com.jalvelio.restore.calculator;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.cloud.ClientRestoreType;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.restore.PostRestoreHook;
import com.jalvelio.restore.RestoreCalculator;
import com.jalvelio.restore.RestoreNetworkConnectionService;
import com.jalvelio.restore.RestoreProgress;
import com.jalvelio.restore.RestoreResult;
import com.jalvelio.restore.RestoreScanConfiguration;
import com.jalvelio.restore.localcopy.LocalCopyRestoreConfiguration;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.stage.manager.factories.BooleanIndexEntryVisitorSupplierFactory;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Creates restore calculations: a single restoring stage over the selection of the scan
 * configuration, to the locations its restore location policy gives, followed by the post-restore
 * hook.
 */
public class RestoreCalculatorFactory {
    /**
     * Optional.empty() unless the second constructor was given a configuration; it is handed
     * unchanged to each calculator made by create.
     */
    private final Optional<LocalCopyRestoreConfiguration> localCopyRestoreConfiguration;

    /**
     * With this constructor, calculators get no local copy configuration.
     */
    public RestoreCalculatorFactory() {
        this(Optional.empty());
    }

    /** The configuration a local copy backup is restored with. */
    public RestoreCalculatorFactory(Optional<LocalCopyRestoreConfiguration> localCopyRestoreConfiguration) {
        this.localCopyRestoreConfiguration = localCopyRestoreConfiguration;
    }

    /**
     * Covers the cast of the raw completionServiceFactory to its RestoreProgress/RestoreResult
     * type, which erasure keeps from being checked at runtime.
     */
    @SuppressWarnings("unchecked")
    public RestoreCalculatorExecutor create(SecurityServiceProvider securityServiceProvider, BackupInfo backupInfo,
                                            IssueHandler issueHandler, StorageSystem storageSystem,
                                            RestoreScanConfiguration configuration,
                                            Function<SelectionModel, VolumeCheck> volumeChecksFunction, boolean scanTarget,
                                            boolean overwrite, boolean restoreExtra, boolean restoreEmpty, boolean compareHash,
                                            BackupMountPayloadInputProvider backupMountPayloadInputProvider,
                                            CancellationToken cancellationToken, StringResource strRes,
                                            ScanExecutorServiceFactory executorServiceFactory,
                                            ScanCompletionServiceFactory completionServiceFactory,
                                            TaskProgressStageInfo taskProgressStageInfo, StatusText statusText,
                                            BooleanIndexEntryVisitorSupplierFactory booleanIndexEntryVisitorSupplierFactory,
                                            PostRestoreHook postRestoreHook,
                                            CalculatorFunctionsFactory calculatorFunctionsFactory) {
        // The calculator is built once per create call, not once per calculate call. The restore
        // location policy is taken from the configuration, and the network connection service is
        // always EMPTY here. The issue handler is not given at construction; calculate passes it
        // in.
        RestoreCalculator calculator = new RestoreCalculator(securityServiceProvider, backupInfo, storageSystem, configuration,
                volumeChecksFunction, configuration.getRestoreLocationPolicy(), scanTarget, overwrite, restoreExtra,
                restoreEmpty, compareHash, backupMountPayloadInputProvider, cancellationToken, strRes, executorServiceFactory,
                (ScanCompletionServiceFactory<RestoreProgress, RestoreResult>) completionServiceFactory,
                getRestoreType(backupInfo), localCopyRestoreConfiguration, RestoreNetworkConnectionService.EMPTY);
        return new RestoreCalculatorExecutor() {
            @Override
            public Map<TaskProgressStage, List<RestoreResult>> calculate() throws CalculationExecutionException, InterruptedException {
                // A fresh functions object is made from the storage system and issue handler on
                // every calculate call. It reports the restoring stage before any work starts, so
                // the status reads as restoring while the calculator runs.
                calculatorFunctionsFactory.create(storageSystem, issueHandler)
                        .updateTaskProgressInfo(TaskProgressStage.RESTORING, 1, taskProgressStageInfo, statusText);
                // If this throws, the post-restore hook is skipped and the exception leaves
                // calculate unchanged.
                List<RestoreResult> results = calculator.calculate(issueHandler);
                try {
                    // Runs only after the calculator returns normally. Its IOException is wrapped
                    // so that calculate throws only the exceptions it declares.
                    postRestoreHook.afterRestore();
                } catch (IOException e) {
                    throw new CalculationExecutionException(e);
                }
                // The map always has exactly one key, RESTORING. ImmutableMap.of rejects null
                // values, so a null result list would fail here.
                return ImmutableMap.of(TaskProgressStage.RESTORING, results);
            }

            @Override
            public Iterable<ProgressWithStatus<RestoreProgress>> getProgress() {
                // This is the same calculator instance that calculate uses, so the progress
                // reflects that run.
                return calculator.getProgress();
            }
        };
    }

    /** Snapshot and local copy backups are read from disk; every other backup from the server. */
    private static ClientRestoreType getRestoreType(BackupInfo backupInfo) {
        // For example, a SNAPSHOT descriptor gives ClientRestoreType.SNAPSHOT and LOCAL gives
        // LOCAL. Any other descriptor type falls through to CLIENT.
        StoragePlatformBackupType type = backupInfo.getDescriptor().getType();
        if (type == StoragePlatformBackupType.SNAPSHOT) {
            return ClientRestoreType.SNAPSHOT;
        }
        return type == StoragePlatformBackupType.LOCAL ? ClientRestoreType.LOCAL : ClientRestoreType.CLIENT;
    }
}
