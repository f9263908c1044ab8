/*
 * Runs a size calculation over the configured storage as a service task and turns its outcome into
 * transfer objects for reporting. doTask builds a configuration from the provider, creates a
 * calculator executor, runs it, merges the per-volume results of the PROCESSING stage, and stores
 * the start time, duration, selection model and largest items in fields. getTaskResultOnSuccess
 * reads those fields after a successful run. getTaskProgress can be polled while the run is going
 * and reads live per-mount progress once the calculator has been stored. cancelTask signals the
 * cancellation token shared with the calculator, and doTask checks that token to report
 * cancellation with its own error code.
 */
package com.jalvelio.agentservice.size;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.check.Check;
import com.jalvelio.check.CheckCyclicSelections;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.check.VolumeChecks;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.dto.tasks.ScanItemInfo;
import com.jalvelio.dto.tasks.SizeCalcMountProgress;
import com.jalvelio.dto.tasks.SizeCalcMountSuccess;
import com.jalvelio.dto.tasks.SizeCalcProgress;
import com.jalvelio.dto.tasks.SizeCalcSuccess;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.size.SizeProgress;
import com.jalvelio.size.SizeResult;
import com.jalvelio.size.SizeScanConfiguration;
import com.jalvelio.size.calculation.SizeCalculatorExecutor;
import com.jalvelio.size.calculation.SizeCalculatorFactory;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.talrotro.telemetry.TelemetrySessionProvider;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TaskId(value = 0x2D, description = "SIZE_TASK")
public class SizeCalcTask extends AbstractServiceTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(SizeCalcTask.class);
    /**
     * Values written to errorCode when a run ends: the first when an interrupt arrives after the
     * token was cancelled, the second for any other failure.
     */
    private static final int ERROR_SIZE_CANCELLED = 21;
    private static final int ERROR_SIZE_FAILED = 22;

    /**
     * Upper bound on kept largest items; the constructor rejects negatives, and the value goes
     * both to the calculator factory and to each SizeResult.add during merging.
     */
    private final int largestItemCount;
    private final StringResource strRes;

    private final SizeConfigurationProvider configurationProvider;
    private final TaskLogConfiguration taskLogConfiguration;
    private final TaskProgressStageInfo taskProgressStageInfo;

    /**
     * Created once per task and passed to the calculator, so its status updates and the cancelTask
     * signal reach the running calculation through these same objects.
     */
    private final StatusText statusText;
    private final CancellationToken cancellationToken;

    private final SettingStore settingStore;

    /* Results and info */
    private Map<TaskProgressStage, List<SizeResult>> results;
    /**
     * Epoch milliseconds taken at the start of doTask; also used as the started time in both
     * progress and result snapshots.
     */
    private long sizeDateInMillis;
    /**
     * Stays 0 until doTask ends, on success or failure; getTaskProgress treats 0 as still running.
     */
    private long sizeDurationInMillis;
    /**
     * Selection model from the configuration. Collection of selections to size.
     */
    private BasicSelectionModel selectionModel;
    /**
     * Largest items of the merged result, converted to transfer objects by getTaskResultOnSuccess.
     */
    private Iterable<ScanItem> largestItems;
    /**
     * Empty until doTask has created the calculator; while empty, getTaskProgress reports only
     * timing values.
     */
    private Optional<SizeCalculatorExecutor> sizeCalculator = Optional.empty();

    public SizeCalcTask(TelemetrySessionProvider telemetrySessionProvider, int largestItemCount,
                        @Nonnull StringResource strRes, SizeConfigurationProvider configurationProvider,
                        TaskLogConfiguration taskLogConfiguration, TaskProgressStageInfo taskProgressStageInfo,
                        SettingStore settingStore) {
        // The base class receives a supplier of the memory log and the telemetry session current
        // at construction time.
        super(taskLogConfiguration::getMemoryLog, telemetrySessionProvider.get());

        Preconditions.checkArgument(largestItemCount >= 0, "largestItemCount must be non-negative");
        Preconditions.checkNotNull(strRes, "strRes");

        this.taskLogConfiguration = taskLogConfiguration;
        this.largestItemCount = largestItemCount;
        this.strRes = strRes;
        this.configurationProvider = configurationProvider;
        this.taskProgressStageInfo = taskProgressStageInfo;
        statusText = new StatusText();
        cancellationToken = new CancellationToken();
        this.settingStore = settingStore;
    }

    /**
     * Records transaction state 1 and cancels the shared token with the given source, which doTask
     * later names in its cancellation message; this method itself returns false.
     */
    @Override
    public boolean cancelTask(CancellationSource source) {
        LOGGER.info("Cancel task has been called");
        transactionState = 1;
        cancellationToken.cancel(source);
        return false;
    }

    /**
     * This is the actual task (thread).
     */
    @Override
    public void doTask() {
        // Each selection model is checked only for cyclic selections.
        Function<SelectionModel, VolumeCheck> volumeChecksFunction =
                selectionModel -> new VolumeChecks(selectionModel,
                        new Check[]{new CheckCyclicSelections()});

        // One timestamp serves as the stage start time, the log attachment key and the base for
        // all elapsed and duration values.
        sizeDateInMillis = System.currentTimeMillis();
        taskProgressStageInfo.setStage(TaskProgressStage.PREPARING);
        taskProgressStageInfo.setStartedTime(sizeDateInMillis);

        // The try-with-resources closes the log configuration when doTask returns; the inner catch
        // handles every Exception first, so the error code and message are set before closing.
        try (TaskLogConfiguration logConfiguration = taskLogConfiguration) {
            logConfiguration.attach(sizeDateInMillis);

            try {
                // The same empty issue handler is shared by configuration building and the
                // calculator factory.
                IssueHandler issueHandler = IssueHandler.empty();
                SizeConfiguration configuration = configurationProvider.configure(issueHandler, cancellationToken);
                SizeScanConfiguration scanConfiguration = configuration.getSizeScanConfiguration();

                // The calculator gets the task's token, stage info and status text, so progress
                // and cancellation flow through objects this task also reads.
                SizeCalculatorExecutor calculator = new SizeCalculatorFactory()
                        .create(issueHandler, configuration.getStorageSystem(), scanConfiguration,
                                volumeChecksFunction, largestItemCount, cancellationToken,
                                strRes, new ScanExecutorServiceFactory(Integer.MAX_VALUE), new ScanCompletionServiceFactory(),
                                taskProgressStageInfo, statusText, configuration.getCalculatorFunctionsFactory());
                // Stored before calculate() runs so that concurrent getTaskProgress calls can read
                // per-mount progress during the calculation.
                sizeCalculator = Optional.of(calculator);

                // Start the sizer
                results = calculator.calculate();

                // A calculation that returns normally after cancellation is turned into an
                // InterruptedException, so the catch block reports it as cancelled instead of
                // successful.
                if (cancellationToken.isCancelled()) {
                    throw new InterruptedException("size cancelled");
                }

                // Aggregate the results from all of the volumes
                SizeResult combined = SizeResult.EMPTY;
                // Only the PROCESSING stage list is merged, starting from SizeResult.EMPTY and
                // passing largestItemCount to each add; an empty list leaves the combined result
                // as SizeResult.EMPTY.
                for (SizeResult result : results.get(TaskProgressStage.PROCESSING)) {
                    combined = combined.add(result, largestItemCount);
                }

                // Record the task duration
                sizeDurationInMillis = System.currentTimeMillis() - sizeDateInMillis;

                // Without a generated model, an empty model from a new editor is used.
                selectionModel = scanConfiguration.getGeneratedSelectionModel()
                        .orElseGet(()->new BasicLayeredSelectionModelEditor().build());
                largestItems = combined.getLargestItems();

                // The success code is set only after every result field has been assigned.
                errorCode.set(ERROR_ALL_OK);
                LOGGER.info(strRes.format("size.result.bytes.items.links.nodes.errors",
                        combined.getTotalSize(), combined.getItemCount(), combined.getLinkCount(),
                        combined.getNodeCount(), combined.getErrorCount()));

            } catch (Exception e0) {
                // Record the task duration so the elapsed time stops once the task has ended
                sizeDurationInMillis = System.currentTimeMillis() - sizeDateInMillis;
                // Chooses the exception to report: the root cause of a
                // CalculationExecutionException, otherwise the root cause only if it is a
                // SocketException, else the caught exception itself. Example: the
                // InterruptedException thrown above has no cause and is not a
                // CalculationExecutionException, so e is e0 and, with the token cancelled, the
                // cancellation branch runs.
                Throwable e;

                if (e0 instanceof CalculationExecutionException) {
                    e = Throwables.getRootCause(e0);
                } else {
                    // Use the root cause when it is a SocketException
                    Throwable rootCause = Throwables.getRootCause(e0);
                    if (rootCause instanceof SocketException) {
                        e = rootCause;
                    } else {
                        e = e0;
                    }
                }

                // An interrupt is reported as cancellation with code 21 only when the token was
                // cancelled.
                if ((e instanceof InterruptedException || e instanceof InterruptedIOException)
                        && cancellationToken.isCancelled()) {
                    // Likely this is cancellation
                    errorCode.set(ERROR_SIZE_CANCELLED);
                    // The message names the cancellation source that cancelTask passed to the
                    // token.
                    String message = strRes.format("size.cancelled.by.0",
                            cancellationToken.getSource().toValue());
                    LOGGER.info(message, e);
                    getTotalProgress().setMessage(message);
                } else {
                    errorCode.set(ERROR_SIZE_FAILED);
                    String message;
                    // Falls back to a resource text when the chosen exception has no message.
                    if (e.getMessage() != null) {
                        message = e.getMessage();
                    } else {
                        message = strRes.getString("size.unknown.error");
                    }

                    LOGGER.error(message, e);
                    getTotalProgress().setMessage(message);
                }
            }
        }
    }

    /**
     * Return a snapshot of the task result object for communication.
     */
    @Override
    protected SizeCalcSuccess getTaskResultOnSuccess() {
        // Reads fields written by a successful doTask: results, largestItems and selectionModel.
        SizeCalcSuccess r = new SizeCalcSuccess();

        r.setStarted(sizeDateInMillis);
        r.setDuration(sizeDurationInMillis);
        // The selection model is sent in the serialized form produced by SelectionIO.save.
        r.setSelectionModel(SelectionIO.save(selectionModel));

        // Conversion from ScanItem to ScanItemInfo classes
        List<ScanItemInfo> txLargestItems = r.getLargestItems();
        // Each item keeps its path as a string array, its last-modified epoch milliseconds as an
        // Instant and its size.
        for (ScanItem item : largestItems) {
            ScanItemInfo txItem = new ScanItemInfo();
            txItem.setPath(item.getPath().toStringArray());
            txItem.setDateModified(Instant.ofEpochMilli(item.getLastModified()));
            txItem.setSize(item.getSize());
            txLargestItems.add(txItem);
        }
        // Conversion of mount point summaries
        for (SizeResult result : results.get(TaskProgressStage.PROCESSING)) {
            SizeCalcMountSuccess txMount = new SizeCalcMountSuccess();
            txMount.setTotalSize(result.getTotalSize());
            txMount.setItemCount(result.getItemCount());
            txMount.setNodeCount(result.getNodeCount());
            txMount.setLinkCount(result.getLinkCount());
            r.getMounts().add(txMount);
        }

        return r;
    }

    /**
     * @return a snapshot of the task progress object for communication.
     */
    @Override
    public TaskStatusValue getTaskProgress() {
        // A new object is built on each call, so callers get a snapshot rather than live state.
        SizeCalcProgress txProgress = new SizeCalcProgress();

        // Status string and issue count are always reported as null and 0.
        txProgress.setStatusString(null);

        txProgress.setStarted(sizeDateInMillis);
        // While the duration is still 0, elapsed time is computed live, for example started at
        // 1000 ms and polled at 4500 ms gives 3500; once doTask has recorded a duration, that
        // fixed value is reported.
        txProgress.setElapsed(sizeDurationInMillis != 0 ? sizeDurationInMillis :
                System.currentTimeMillis() - sizeDateInMillis);
        txProgress.setIssueCount(0L);

        if (sizeCalculator.isEmpty()) {
            return txProgress;
        }

        for (ProgressWithStatus<SizeProgress> mountStatus : sizeCalculator.get().getProgress()) {
            SizeProgress mount = mountStatus.getProgress();
            SizeCalcMountProgress txMount = new SizeCalcMountProgress();
            // Mount paths are joined with the platform file separator character.
            txMount.setMountPoint(mount.getMountPoint().getFullPath(Joiner.on(File.separatorChar)));
            // Maps the calculator statuses PENDING, BUSY and DONE to QUEUED, ACTIVE and COMPLETED;
            // any other status throws, so the whole poll fails rather than reporting a partial
            // list.
            switch (mountStatus.getStatus()) {
                case PENDING:
                    txMount.setStatus(TaskStatusType.QUEUED);
                    break;
                case BUSY:
                    txMount.setStatus(TaskStatusType.ACTIVE);
                    break;
                case DONE:
                    txMount.setStatus(TaskStatusType.COMPLETED);
                    break;
                default:
                    throw new IllegalStateException("unknown progress status: " + mountStatus.getStatus());
            }
            // The last path is set only when the mount reports a current path; otherwise it is
            // left unset.
            TreePath lastPath = mount.getCurrentPath();
            if (lastPath != null) {
                txMount.setLastPath(lastPath.getFullPath(Joiner.on(File.separatorChar)));
            }
            txMount.setTotalSize(mount.getTotalSize());
            txMount.setItemCount(mount.getItemCount());
            txMount.setLinkCount(mount.getLinkCount());
            txMount.setNodeCount(mount.getNodeCount());
            txMount.setErrorCount(mount.getErrorCount());
            txProgress.getMounts().add(txMount);
        }

        return txProgress;
    }
}
