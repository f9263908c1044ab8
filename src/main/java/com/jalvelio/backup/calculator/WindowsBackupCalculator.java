/*
 * Runs the Windows backup scan through the shared BackupCalculator and adds three hooks. The VSS
 * set the superclass creates is passed through the snapshot decorator. The VSS client the
 * superclass creates is kept in a field. A component check function handed to calculate replaces
 * the superclass's own component check and is applied to that kept client. Because the override
 * passes whatever client createVss last returned, the client is null until createVss has run, and
 * the function is used only after calculate has stored it. The public createComponentCheck
 * bypasses the override and always builds the superclass's check.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.ProgressTracker;
import com.jalvelio.backup.BackupAccumulator;
import com.jalvelio.backup.BackupCalculator;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BackupScanConfiguration;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.Calculator;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.talrotro.telemetry.TelemetrySession;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The backup calculator of Windows: the selected mount points are read through a VSS backup set,
 * decorated by the task's snapshot decorators, and the writers' components are checked.
 */
public class WindowsBackupCalculator extends BackupCalculator
        implements Calculator<BackupProgress, BackupResult, BackupAccumulator, VssBackupSet, VssClient> {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsBackupCalculator.class);

    /**
     * The scan configuration of a Windows backup.
     */
    public interface ScanConfiguration extends BackupCalculatorFunctions.ScanConfiguration {
        /**
         * WindowsBackupScanConfiguration implements this by returning itself; the constructor
         * passes the result to the superclass as its scan configuration.
         */
        BackupScanConfiguration getBackupScanConfiguration();
    }

    private final IssueHandler issueHandler;
    private final boolean stagedBackup;
    /**
     * Applied to every VSS set the superclass creates, with no null check, so it must be non-null.
     */
    private final Function<VssBackupSet, VssBackupSet> snapshotSetDecorator;
    /**
     * Read only for the debug log in calculate.
     */
    private final boolean vssCbtEnabled;
    /**
     * Written by createVss while the superclass runs, so it cannot be final. It holds the most
     * recent client if createVss runs more than once, and it is null before the first call.
     */
    private VssClient vssClient;
    /**
     * Null until calculate stores it; while null, the component check override falls back to the
     * superclass's check.
     */
    private Function<VssClient, VssComponentCheck> componentCheck;

    /**
     * Unlike the Unix calculator, the scan configuration reaches the superclass through
     * getBackupScanConfiguration, while staging comes from the configuration itself. The extra
     * mode and object mapper are read from backupCalculatorFunctions, which must already be built.
     */
    public WindowsBackupCalculator(TelemetrySession telemetrySession, IssueHandler issueHandler, StorageSystem storageSystem,
                                   ScanConfiguration configuration, Function<SelectionModel, VolumeCheck> volumeChecksFunction,
                                   MountPointBackupMountOutputControlFactory mountPointOutputFactory,
                                   Optional<BackupInfo> lastBackupInfo, SecurityServiceProvider securityServiceProvider,
                                   BackupContext backupContext, CancellationToken cancellationToken, StringResource strRes,
                                   IndexCustomizer indexCustomizer, PreviousBackupMountFactory previousBackupMountFactory,
                                   String snapshotPath, BaseBackupInfo baseBackupInfo, StatusText statusText,
                                   CalculatorFunctions calculatorFunctions, ProgressTracker<BackupProgress> progressTracker,
                                   BackupCalculatorFunctions backupCalculatorFunctions,
                                   Function<VssBackupSet, VssBackupSet> snapshotSetDecorator, boolean vssCbtEnabled) {
        super(backupCalculatorFunctions.getBackupExtraMode(), storageSystem, configuration.getBackupScanConfiguration(),
                volumeChecksFunction::apply, mountPointOutputFactory, lastBackupInfo, securityServiceProvider, backupContext,
                cancellationToken, strRes, indexCustomizer, backupCalculatorFunctions.getObjectMapper(),
                previousBackupMountFactory);
        this.issueHandler = issueHandler;
        // Read once here; the log in calculate uses this stored value.
        this.stagedBackup = configuration.getStageManagerFactory().isStaged();
        this.snapshotSetDecorator = snapshotSetDecorator;
        this.vssCbtEnabled = vssCbtEnabled;
    }

    @Override
    public List<BackupResult> calculate(ScanExecutorServiceFactory executorServiceFactory,
                                        ScanCompletionServiceFactory<BackupProgress, BackupResult> completionServiceFactory,
                                        Function<VssClient, VssComponentCheck> componentCheck,
                                        ProgressTracker<BackupProgress> progressTracker)
            throws CalculationExecutionException, InterruptedException {
        // For a stream run without change tracking, this logs "Backup calculation (stream), VSS
        // change tracking false".
        LOGGER.debug("Backup calculation ({}), VSS change tracking {}", stagedBackup ? "staged" : "stream", vssCbtEnabled);
        // Stored before delegating, so every component check the superclass asks for during this
        // scan uses the given function. A null argument keeps the superclass's checks, and the
        // value stays set after the call returns.
        this.componentCheck = componentCheck;
        // Issues go to the handler stored at construction, and progress goes to the tracker passed
        // to this call.
        return calculate(issueHandler, executorServiceFactory, completionServiceFactory, progressTracker);
    }

    /** The component checks of the writers in the given model, for this backup's components. */
    public VssComponentCheck createComponentCheck(VssTreeModel writerModel) {
        // The super call is not virtual, so this always builds the superclass's check with the
        // stored issue handler, even after calculate has stored a component check function.
        return super.createComponentCheck(writerModel, issueHandler);
    }

    @Override
    protected VssClient createVss() {
        // Recorded before returning, so a component check built afterwards can be applied to this
        // client.
        vssClient = super.createVss();
        return vssClient;
    }

    @Override
    protected VssComponentCheck createComponentCheck(VssTreeModel vssTreeModel, IssueHandler issueHandler) {
        // When calculate has supplied a function, the tree model and the given handler are ignored
        // and the check is built from the kept client alone. That client is null if createVss has
        // not yet run.
        return componentCheck != null ? componentCheck.apply(vssClient) : super.createComponentCheck(vssTreeModel, issueHandler);
    }

    @Override
    protected VssBackupSet createVssSet(VssClient vssClient, IssueHandler issueHandler) {
        // The decorator wraps whatever set the superclass creates, so the set it returns is the
        // one the scan reads through. The issue handler is passed on to the superclass unchanged.
        return snapshotSetDecorator.apply(super.createVssSet(vssClient, issueHandler));
    }
}
