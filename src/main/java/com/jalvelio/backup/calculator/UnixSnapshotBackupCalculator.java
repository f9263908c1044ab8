/*
 * Runs the backup scan of platforms without VSS through the shared BackupCalculator. The
 * constructor hands the configuration, volume checks, output factory, previous backup info and the
 * mode and mapper from backupCalculatorFunctions to the superclass. The calculate method logs the
 * run's modes and then delegates the scan to the superclass with the stored issue handler. Its one
 * change to the shared behaviour is each mount's path redirection: paths pass through the import
 * redirection first and then through any snapshot redirection the superclass returns.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.ProgressTracker;
import com.jalvelio.backup.BackupAccumulator;
import com.jalvelio.backup.BackupCalculator;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.UnixBackupScanConfiguration;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.Calculator;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Functions;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.volsnap.SnapshotClient;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;
import com.talrotro.volsnap.snapshot.SnapshotSetFactory;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The backup calculator of platforms without VSS. It scans the selected mount points as they are
 * mounted: the volume snapshot sets (factory and decorators) are not taken yet, as the snapshot
 * set factory offers no way to create one.
 */
public class UnixSnapshotBackupCalculator extends BackupCalculator
        implements Calculator<BackupProgress, BackupResult, BackupAccumulator, BackupSnapshotSet, SnapshotClient> {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnixSnapshotBackupCalculator.class);

    private final IssueHandler issueHandler;
    private final boolean stagedBackup;
    private final String snapshotPath;
    private final BackupCalculatorFunctions backupCalculatorFunctions;

    /**
     * The backupCalculatorFunctions argument must already be built, because the extra mode and
     * object mapper are read from it before anything is stored. The volume check function is
     * adapted to the superclass's functional type by the method reference
     * volumeChecksFunction::apply.
     */
    public UnixSnapshotBackupCalculator(TelemetrySession telemetrySession, IssueHandler issueHandler, StorageSystem storageSystem,
                                        UnixBackupScanConfiguration configuration,
                                        Function<SelectionModel, VolumeCheck> volumeChecksFunction,
                                        MountPointBackupMountOutputControlFactory mountPointOutputFactory,
                                        Optional<BackupInfo> lastBackupInfo, SecurityServiceProvider securityServiceProvider,
                                        BackupContext backupContext, CancellationToken cancellationToken, StringResource strRes,
                                        IndexCustomizer indexCustomizer, PreviousBackupMountFactory previousBackupMountFactory,
                                        String snapshotPath, BaseBackupInfo baseBackupInfo, CalculatorFunctions calculatorFunctions,
                                        ProgressTracker<BackupProgress> progressTracker,
                                        BackupCalculatorFunctions backupCalculatorFunctions, SnapshotSetFactory snapshotSetFactory,
                                        BackupDate backupDate,
                                        Function<BackupSnapshotSet, BackupSnapshotSet> snapshotSetDecorator) {
        super(backupCalculatorFunctions.getBackupExtraMode(), storageSystem, configuration, volumeChecksFunction::apply,
                mountPointOutputFactory, lastBackupInfo, securityServiceProvider, backupContext, cancellationToken, strRes,
                indexCustomizer, backupCalculatorFunctions.getObjectMapper(), previousBackupMountFactory);
        this.issueHandler = issueHandler;
        // Staging is read once, here, from the configuration's stage manager factory; the debug
        // log in calculate uses this stored value.
        this.stagedBackup = configuration.getStageManagerFactory().isStaged();
        // Kept for the debug log only and may be null, which the log then prints as [null].
        this.snapshotPath = snapshotPath;
        this.backupCalculatorFunctions = backupCalculatorFunctions;
    }

    /**
     * Returns the superclass's results for the run. CalculationExecutionException and
     * InterruptedException propagate unchanged from that call.
     */
    @Override
    public List<BackupResult> calculate(ScanExecutorServiceFactory executorServiceFactory,
                                        ScanCompletionServiceFactory<BackupProgress, BackupResult> completionServiceFactory,
                                        Function<SnapshotClient, VssComponentCheck> componentCheck,
                                        ProgressTracker<BackupProgress> progressTracker)
            throws CalculationExecutionException, InterruptedException {
        // For a staged run with snapshot path /snap, patch mode P and local copy off, this logs
        // "Backup calculation (staged), snapshot path [/snap], patch open files mode P, local copy
        // false".
        LOGGER.debug("Backup calculation ({}), snapshot path [{}], patch open files mode {}, local copy {}",
                stagedBackup ? "staged" : "stream", snapshotPath, backupCalculatorFunctions.getPatchOpenFilesMode(),
                backupCalculatorFunctions.isLocalCopyEnabled());
        // The superclass scan reports mount progress to the tracker passed to this call, and
        // issues go to the handler stored at construction.
        return calculate(issueHandler, executorServiceFactory, completionServiceFactory, progressTracker);
    }

    /**
     * An import reads each mount's entries from the import folder, then through the snapshot's redirection if
     * there is one.
     */
    @Override
    protected Optional<com.google.common.base.Function<TreePath, TreePath>> createMountPointRedirectionFunction(
            VssBackupSet vssBackupSet, Volume volume, TreePath mount) {
        // Non-null, as BackupCalculatorFunctions checks it, so it can be applied to every mount.
        Function<TreePath, TreePath> imported = backupCalculatorFunctions.getImportRedirectionFunction();
        // Guava's compose(snapshot, imported) applies imported first and then snapshot. For
        // example, if the import maps /data/a to /import/data/a and the snapshot maps /import to
        // /snap/import, the mount path /data/a is read at /snap/import/data/a. With no snapshot
        // redirection, the import function alone is used. Either way the result is wrapped in
        // Optional.of, so it is always present. The method references turn
        // java.util.function.Function values into Guava functions.
        return Optional.of(super.createMountPointRedirectionFunction(vssBackupSet, volume, mount)
                .map(snapshot -> Functions.compose(snapshot, imported::apply)).orElse(imported::apply));
    }
}
