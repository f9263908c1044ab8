/*
 * Declares a single factory method that builds a ScanCalculator from 23 collaborators and flags.
 * Progress is typed on BackupProgress throughout: the progress tracker and the scan completion
 * service factory both use it, so the two must agree. Path redirection arrives as a function from
 * TreePath to TreePath, and the backup date as a BackupDate.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.ProgressTracker;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.ScanCalculator;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.shared.backup.PatchOpenFilesMode;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Optional;
import java.util.function.Function;

/**
 * Creates the calculator that scans and yields BackupResult values. Every collaborator arrives per
 * call rather than being held by the factory. backupInfo may be empty.
 */
interface BackupScanCalculatorFactory {
    /**
     * redirectionFunction is a java.util.function.Function, while BackupImportRedirector in this
     * package hands out a Guava Function. The two types are not interchangeable, so a Guava value
     * must be adapted, for example with a method reference to its apply method. An identity
     * function leaves every path unchanged. Pass Optional.empty() for backupInfo when there is
     * none. volumeCheckFunction maps a SelectionModel to its VolumeCheck.
     */
    ScanCalculator<BackupResult> createScanCalculator(
            TelemetrySession telemetrySession,
            BackupExtraMode backupExtraMode,
            PatchOpenFilesMode patchOpenFilesMode,
            IssueHandler issueHandler,
            StorageSystem storageSystem,
            Function<SelectionModel, VolumeCheck> volumeCheckFunction,
            MountPointBackupMountOutputControlFactory mountOutputControlFactory,
            Optional<BackupInfo> backupInfo,
            BackupContext backupContext,
            CancellationToken cancellationToken,
            IndexCustomizer indexCustomizer,
            ScanExecutorServiceFactory scanExecutorServiceFactory,
            ScanCompletionServiceFactory<BackupProgress, BackupResult> scanCompletionServiceFactory,
            PreviousBackupMountFactory previousBackupMountFactory,
            NetworkConnectionManager networkConnectionManager,
            BaseBackupInfo baseBackupInfo,
            ProgressTracker<BackupProgress> progressTracker,
            TaskProgressStageInfo taskProgressStageInfo,
            StatusText statusText,
            BackupLocationFactory backupLocationFactory,
            boolean stagedBackup,
            Function<TreePath, TreePath> redirectionFunction,
            BackupDate backupDate);
}
