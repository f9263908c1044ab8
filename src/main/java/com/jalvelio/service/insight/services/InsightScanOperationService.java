/*
 * Runs one insight scan for an account and reports its outcome through a task messenger. scan
 * opens a messenger and an index service, then starts a "volume_info" session. calculateResults
 * builds and runs the calculator, addResultsInfo copies the per-mount figures into the volume
 * records, and the records are committed. System info and feature info are then indexed in their
 * own sessions, followed by the issue summary, telemetry, scan metadata and the completion
 * message. The volatile status and calculator fields are written on the scanning thread and read
 * by getResults, so progress can be polled from another thread while scan runs.
 */
package com.jalvelio.service.insight.services;

import com.jalvelio.check.CheckCyclicSelections;
import com.jalvelio.check.CheckDuplicateSelections;
import com.jalvelio.check.VolumeChecks;
import com.jalvelio.cloud.Account;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.dto.insight.InsightScanTaskResult;
import com.jalvelio.dto.tasks.ScanAnalysisSuccess;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.service.datastore.DataStoreQueryService;
import com.jalvelio.service.insight.AnalysisTaskSummary;
import com.jalvelio.service.insight.OsInfoScanAnalysisService;
import com.jalvelio.service.insight.ScanAnalysisTaskConfigurationProvider;
import com.jalvelio.service.insight.ScanAnalysisTaskResultsLogger;
import com.jalvelio.service.insight.ScanTaskAnalysisTelemetryMessenger;
import com.jalvelio.service.insight.calculations.ScanAnalysisConfiguration;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountCounts;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;
import com.jalvelio.service.insight.calculations.calculator.InsightFeatureCounts;
import com.jalvelio.service.insight.calculations.calculator.ScanAnalysisCalculatorExecutor;
import com.jalvelio.service.insight.calculations.calculator.ScanAnalysisCalculatorFactory;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.jalvelio.service.insight.index.DataStoreAgentFileIndexServiceImpl;
import com.jalvelio.service.insight.index.DataStoreAgentIndexService;
import com.jalvelio.service.insight.index.DataStoreAgentIndexServiceProvider;
import com.jalvelio.service.insight.index.models.DataStoreAgentMetaInfo;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.index.models.DataStoreSystemInfo;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;
import com.jalvelio.service.tasks.SimpleTask;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.talrotro.telemetry.TelemetrySession;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightScanOperationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InsightScanOperationService.class);

    private final Instant startTime;
    private final StringResource strRes;
    private final CancellationToken cancellationToken;
    private final IssueCollector issueCollector;
    private final ScanAnalysisTaskResultsLogger resultsLogger;
    private final ScanAnalysisTaskConfigurationProvider configurationProvider;
    private final DataStoreAgentIndexServiceProvider dataStoreAgentIndexServiceProvider;
    private final TaskProgressStageInfo taskProgressStageInfo;
    private final OsInfoScanAnalysisService volumeInfoService;
    private final TaskInvocationType taskInvocationType;
    private final TelemetrySession telemetrySession;
    private final ScanTaskAnalysisTelemetryMessenger telemetryMessenger;
    private final DataStoreQueryService dataStoreQueryService;
    private final InsightService insightService;
    private final ScanAnalysisTaskRequest taskRequester;
    private final List<InsightFeatureService> insightFeatureServices;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final ImmutableList<TaskLogConfiguration> loggers;

    private final SimpleTask.MessengerFactory messengerFactory;

    /**
     * Volatile because scan writes it on its own thread while getResults reads it elsewhere; it
     * moves from the gathering-start text to the scanning-files text in calculateResults, then to
     * the system-info text in scan.
     */
    private volatile String status;
    /**
     * Stays null until calculateResults creates it; getResults treats null as "no item count yet".
     */
    private volatile ScanAnalysisCalculatorExecutor calculator;

    public InsightScanOperationService(
            Instant startTime,
            StringResource strRes,
            CancellationToken cancellationToken,
            IssueCollector issueCollector,
            ScanAnalysisTaskConfigurationProvider configurationProvider,
            DataStoreAgentIndexServiceProvider dataStoreAgentIndexServiceProvider,
            TaskProgressStageInfo taskProgressStageInfo,
            OsInfoScanAnalysisService volumeInfoService,
            TaskInvocationType taskInvocationType,
            TelemetrySession telemetrySession,
            ScanTaskAnalysisTelemetryMessenger telemetryMessenger,
            DataStoreQueryService dataStoreQueryService,
            InsightService insightService,
            ScanAnalysisTaskRequest taskRequester,
            List<InsightFeatureService> insightFeatureServices,
            VolumeShadowCopyService volumeShadowCopyService,
            final ImmutableList<TaskLogConfiguration> loggers,
            final SimpleTask.MessengerFactory messengerFactory
    ) {
        this.startTime = startTime;
        this.strRes = strRes;
        this.cancellationToken = cancellationToken;
        this.issueCollector = issueCollector;
        this.resultsLogger = new ScanAnalysisTaskResultsLogger(strRes);
        this.configurationProvider = configurationProvider;
        this.dataStoreAgentIndexServiceProvider = dataStoreAgentIndexServiceProvider;
        this.taskProgressStageInfo = taskProgressStageInfo;
        this.volumeInfoService = volumeInfoService;
        this.telemetrySession = telemetrySession;
        this.telemetryMessenger = telemetryMessenger;
        this.taskInvocationType = taskInvocationType;
        this.dataStoreQueryService = dataStoreQueryService;
        this.insightService = insightService;
        this.taskRequester = taskRequester;
        this.insightFeatureServices = insightFeatureServices;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.loggers = loggers;
        this.status = strRes.getString("analysis.insight.gathering.start");
        this.messengerFactory = messengerFactory;
    }

    /**
     * Exceptions raised anywhere in the scan are caught below and reported as failed or cancelled
     * messages instead of being thrown to the caller; the annotation silences the SpotBugs warning
     * about that broad catch of Exception. The nested try-with-resources close the index service,
     * then the messenger, then the thread name scope, whatever the outcome.
     */
    @SuppressFBWarnings("REC_CATCH_EXCEPTION")
    public void scan(
            final Account account,
            final long startTimeMilli,
            final Collection<DataStoreAgentVolumeIndexRecord> volumeInfo,
            final DataStoreAgentClient dataStoreAgentClient,
            final Collection<String> configuredNetworkShares
    ) {
        try (final NamedThreadScope namedThreadScope = new NamedThreadScope("InsightScan " + startTime.toEpochMilli())) {
            try (TaskMessenger taskMessenger = messengerFactory.create(startTime)) {
                try (DataStoreAgentIndexService datastoreAgentIndexService = dataStoreAgentIndexServiceProvider.get(dataStoreAgentClient, telemetrySession)) {
                    try {
                        // The first of three sessions on the same index service, this one for
                        // volume records under the file index; a false return becomes a
                        // RuntimeException, which the catch below turns into invalidate and then a
                        // failure message.
                        final boolean sessionCreated = datastoreAgentIndexService.startSession(
                                startTimeMilli,
                                account.getId(),
                                "volume_info",
                                DataStoreAgentMetaInfo.getFileIndex());

                        if (!sessionCreated) {
                            throw new RuntimeException(strRes.getString("datastore.session.creation.failed"));
                        }

                        // Results are grouped by progress stage, and only the PROCESSING list is
                        // used from here on, both for the volume records and for the summary.
                        Map<TaskProgressStage, List<ScanAnalysisMountResult>> results = calculateResults(datastoreAgentIndexService, volumeInfo, configuredNetworkShares);
                        final List<ScanAnalysisMountResult> scanAnalysisMountResults = results.get(TaskProgressStage.PROCESSING);
                        // Must run before addVolumeInfo so the records already carry their
                        // selected and not-selected sizes and counts when they are indexed.
                        addResultsInfo(volumeInfo, scanAnalysisMountResults);

                        datastoreAgentIndexService.addVolumeInfo(volumeInfo);
                        // The volume records are committed before the same service is reused for
                        // the system_info and feature_info sessions.
                        datastoreAgentIndexService.commit();

                        final String gatheringSystemInfo = strRes.getString("system.info.gathering.status");
                        LOGGER.info(gatheringSystemInfo);
                        status = gatheringSystemInfo;

                        indexSystemInfo(datastoreAgentIndexService, startTimeMilli, account);

                        LOGGER.info(strRes.getString("analysis.insight.gathering.feature.info"));
                        // Adds up all mounts, starting from EMPTY, so that one combined feature
                        // count can be indexed; with no mounts the counts are those of EMPTY.
                        final ScanAnalysisMountResult allMountsResults = scanAnalysisMountResults.stream()
                                .reduce(ScanAnalysisMountResult.EMPTY, ScanAnalysisMountResult::add);

                        // Both index steps log and invalidate their own failures once their
                        // session has started, so those failures do not fail the scan; only a
                        // session that cannot be started throws.
                        indexFeatureInfo(datastoreAgentIndexService, startTimeMilli, account, allMountsResults.getInsightFeatureCounts());

                        // Scan Complete, report success (possibly with warnings)
                        final IssueSummary issueSummary = IssueSummary.summarize(issueCollector.getIssues());
                        final AnalysisTaskSummary summary = resultsLogger.logResults(scanAnalysisMountResults, issueSummary);

                        int warningCount = issueSummary.getWarningCount();
                        // The error count combines issue errors and fatals with the summary's
                        // error count, while mountErrorSum only sets the last success flag: mounts
                        // with 0, 2 and 1 errors sum to 3, which is more than 0, so the flag is
                        // true.
                        int errorCount = issueSummary.getErrorAndFatalCount() + summary.getErrorCount();

                        final long mountErrorSum = scanAnalysisMountResults.stream()
                                .map(ScanAnalysisMountResult::getTotal)
                                .mapToLong(ScanAnalysisMountCounts::getErrorCount)
                                .sum();

                        prepareAnalysisTelemetryData(summary, volumeInfo);
                        // saveScanMetaData logs an IOException and carries on, so a metadata
                        // failure still leads to a completed task.
                        saveScanMetaData();

                        final ScanAnalysisSuccess success = new ScanAnalysisSuccess(warningCount, errorCount, resultsLogger.getStatus(issueSummary, summary), mountErrorSum > 0);
                        success.setStarted(startTimeMilli);
                        success.setDuration(System.currentTimeMillis() - startTimeMilli);
                        success.setIssueCount(issueCollector.count());

                        // The two flags come from the counts: 2 warnings and 0 errors give (true,
                        // false).
                        final TaskCompletion taskCompletion = new TaskCompletion(warningCount > 0, errorCount > 0, success, issueCollector.getIssues());
                        // Completion is reported before the queries run, so a query failure below
                        // is only logged and does not change the outcome already sent.
                        taskMessenger.completed(taskCompletion);

                        try {
                            LOGGER.info(strRes.getString("analysis.insight.queries.queued"));
                            dataStoreQueryService.executeQueries(dataStoreAgentClient, null, startTimeMilli);
                        } catch (final Exception e) {
                            LOGGER.error(strRes.getString("storage.platform.scan.query.as.error"), e);
                        }

                    } catch (RuntimeException e) {
                        // Invalidation happens only for runtime exceptions; checked ones such as
                        // InterruptedException, IOException or CalculationExecutionException from
                        // calculateResults go straight to the handlers below.
                        datastoreAgentIndexService.invalidate();
                        throw e;
                    }
                } catch (InterruptedException ex) {
                    // An interrupt counts as a cancel only if the token was cancelled, in which
                    // case the token's source is reported; any other interrupt is a failure with
                    // the interrupted text.
                    if (cancellationToken.isCancelled()) {
                        handleCancel(taskMessenger, cancellationToken.getSource());
                    } else {
                        handleFailure(ex, strRes.getString("analysis.insight.scan.interrupted"), taskMessenger);
                    }
                } catch (Exception ex) {
                    // The failure reason is built from the exception's own message.
                    handleFailure(ex, ex.getMessage(), taskMessenger);
                } finally {
                    // Runs after every outcome, including success, and before the messenger and
                    // the thread name scope are closed.
                    loggers.forEach(TaskLogConfiguration::close);
                }
            }
        }
    }

    /**
     * scanCount stays null until calculateResults has created the calculator. Afterwards it sums
     * item counts across progress entries, e.g. 120 + 30 = 150.
     */
    public InsightScanTaskResult getResults() {
        final Long scanCount;
        if (calculator != null) {
            scanCount = StreamSupport.stream(calculator.getProgress().spliterator(), false)
                    .map(p -> p.getProgress().getTotal().getItemCount())
                    .reduce(0L, Long::sum);
        } else {
            scanCount = null;
        }

        // Elapsed time is measured from the startTime field, not from the startTimeMilli passed to
        // scan.
        final long timeElapsed = getElapsedTime();

        return new InsightScanTaskResult(status, timeElapsed, scanCount);
    }

    /**
     * Puts the message into the analysis-failed template, logs it with the stack trace, and sends
     * the same text along with the milliseconds since startTime.
     */
    private void handleFailure(final Exception ex, final String message, final TaskMessenger taskMessenger) {
        final String reason = strRes.format("analysis.failed.to.complete.0", message);
        LOGGER.error(reason, ex);
        final long elapsedTime = getElapsedTime();
        taskMessenger.failed(new TaskFailure(elapsedTime, reason));
    }

    /**
     * Logs the cancel reason at error level, but the cancellation message carries only the elapsed
     * time and the token's source, not the text.
     */
    private void handleCancel(final TaskMessenger taskMessenger, final CancellationSource cancellationSource) {
        final String reason = strRes.format("analysis.failed.to.complete.0", strRes.getString("analysis.canceled"));
        LOGGER.error(reason);
        final long elapsedTime = getElapsedTime();
        taskMessenger.cancelled(new TaskCancellation(elapsedTime, cancellationSource));
    }

    /**
     * In milliseconds since startTime: a start at 1,000 ms and a current time of 4,500 ms give
     * 3,500.
     */
    private long getElapsedTime() {
        return System.currentTimeMillis() - startTime.toEpochMilli();
    }

    /**
     * Only an IOException is absorbed here; a runtime exception passes up to scan's handlers after
     * completion has not yet been sent.
     */
    private void saveScanMetaData() {
        try {
            insightService.addScanInfo(startTime, taskRequester);
        } catch (IOException e) {
            LOGGER.error(strRes.getString("analysis.insight.scan.meta.fail"), e);
        }
    }

    /**
     * Opens the second session, for system info. A failed start throws to scan, while any
     * exception while gathering, indexing or committing the single record is logged and
     * invalidates only this session.
     */
    private void indexSystemInfo(
            final DataStoreAgentIndexService datastoreAgentIndexService,
            final long startTimeMilli,
            final Account account
    ) {
        final boolean sessionCreated = datastoreAgentIndexService.startSession(
                startTimeMilli,
                account.getId(),
                "system_info",
                DataStoreAgentMetaInfo.getSystemIndex());
        if (!sessionCreated) {
            throw new RuntimeException(strRes.getString("datastore.session.creation.failed"));
        }
        try {
            final DataStoreSystemInfo systemInfo = volumeInfoService.getSystemInfo(cancellationToken, telemetrySession);
            datastoreAgentIndexService.indexRecords(Collections.singletonList(systemInfo));
            datastoreAgentIndexService.commit();
        } catch (Exception ex) {
            LOGGER.error(strRes.getString("datastore.system.info.failed"), ex);
            datastoreAgentIndexService.invalidate();

        }
    }

    /**
     * Opens the third session, for feature info. A shadow copy client that discovers all writers
     * supplies a writer model, which each feature service combines with the summed feature counts
     * to produce records. If the client, the indexing or the commit fails, the error is logged and
     * the session is invalidated without failing the scan.
     */
    private void indexFeatureInfo(
            final DataStoreAgentIndexService datastoreAgentIndexService,
            final long startTimeMilli,
            final Account account,
            final InsightFeatureCounts insightFeatureCounts
    ) {
        final boolean sessionCreated = datastoreAgentIndexService.startSession(
                startTimeMilli,
                account.getId(),
                "feature_info",
                DataStoreAgentMetaInfo.getFeatureIndex());
        if (!sessionCreated) {
            throw new RuntimeException(strRes.getString("datastore.session.creation.failed"));
        }

        try (final VssClient client = volumeShadowCopyService.createIssueIgnoringClient()) {
            client.initializeForBackup(cancellationToken, VssBackupSpec.discoverAll());
            final VssTreeModel writerModel = client.getWriterModel();

            // A service that throws contributes an empty list, so the other services' records are
            // still indexed, with one indexRecords call per service in list order.
            insightFeatureServices.stream().map(insightFeatureService -> {
                        try {
                            return insightFeatureService.getInsightFeatureInfo(insightFeatureCounts, writerModel);
                        } catch (final Exception e) {
                            LOGGER.error(e.getMessage(), e);
                            return Collections.emptyList();
                        }
                    }
            ).forEach(datastoreAgentIndexService::indexRecords);

            datastoreAgentIndexService.commit();
        } catch (Exception ex) {
            LOGGER.error(strRes.getString("datastore.feature.info.failed"), ex);
            datastoreAgentIndexService.invalidate();
        }
    }

    /**
     * Wraps the index service in a file index service that is closed on return. The configuration
     * provider derives the storage system, scan configuration and calculator functions from the
     * volume records and network shares, and the calculator is built with cyclic and duplicate
     * selection checks.
     */
    private Map<TaskProgressStage, List<ScanAnalysisMountResult>> calculateResults(
            final DataStoreAgentIndexService datastoreAgentIndexService,
            final Collection<DataStoreAgentVolumeIndexRecord> volumeInfo,
            final Collection<String> configuredNetworkShares
    ) throws IOException, CalculationExecutionException, InterruptedException {
        try (DataStoreAgentFileIndexServiceImpl dataStoreAgentFileIndexService =
                     new DataStoreAgentFileIndexServiceImpl(datastoreAgentIndexService)) {

            final ScanAnalysisConfiguration configuration = configurationProvider.configure(
                    issueCollector,
                    volumeInfo,
                    dataStoreAgentFileIndexService,
                    configuredNetworkShares);

            // Assigned to the volatile field before calculate() starts, so getResults can read its
            // progress while the calculation runs.
            calculator = new ScanAnalysisCalculatorFactory().create(
                    issueCollector,
                    configuration.getStorageSystem(),
                    configuration.getScanConfiguration(),
                    selectionModel -> new VolumeChecks(selectionModel, new CheckCyclicSelections(), new CheckDuplicateSelections()),
                    cancellationToken,
                    strRes,
                    new ScanExecutorServiceFactory(Integer.MAX_VALUE),
                    new ScanCompletionServiceFactory(),
                    taskProgressStageInfo,
                    new StatusText(),
                    configuration.getCalculatorFunctionsFactory());

            // Set before calculate(), which blocks until the calculation finishes or throws.
            status = strRes.getString("analysis.insight.gathering.scanning.files");
            final Map<TaskProgressStage, List<ScanAnalysisMountResult>> results = calculator.calculate();

            // Each stage's list is sorted in place by mount point, so the lists the calculator
            // returns must be mutable; the mount points' own ordering decides the order.
            final Ordering<ScanAnalysisMountResult> mountPathOrdering = Ordering.from(Comparator.comparing(ScanAnalysisMountResult::getMountPoint));
            results.forEach((taskProgressStage, scanAnalysisMountResults) -> scanAnalysisMountResults.sort(mountPathOrdering));

            return results;
        }
    }

    /**
     * For each volume record, takes the first result whose mount point display name equals the
     * record's mount point; records with no match keep their earlier values. Not-selected figures
     * are total minus selected: a total of 500 bytes with 350 selected gives 150 not selected, and
     * 40 items with 25 selected give 15.
     */
    private void addResultsInfo(final Collection<DataStoreAgentVolumeIndexRecord> volumeInfo, final List<ScanAnalysisMountResult> scanAnalysisMountResults) {
        for (DataStoreAgentVolumeIndexRecord info : volumeInfo) {
            scanAnalysisMountResults.stream()
                    .filter(result -> result.getMountPoint().getDisplayName().equals(info.getMountPoint()))
                    .findFirst()
                    .ifPresent(result -> {
                        final long selectedTotalSize = result.getSelected().getTotalSize();
                        final long selectedItemCount = result.getSelected().getItemCount();
                        info.setVolumeDataSelected(selectedTotalSize);
                        info.setVolumeFilesSelected(selectedItemCount);
                        info.setVolumeDataNotSelected(result.getTotal().getTotalSize() - selectedTotalSize);
                        info.setVolumeFilesNotSelected((result.getTotal().getItemCount() - selectedItemCount));

                        // Size, used and free space are set only when the result has mount info;
                        // otherwise those fields stay untouched.
                        result.getMountInfo()
                                .ifPresent(mount -> {
                                    info.setVolumeSize(mount.getTotalSpace());
                                    info.setVolumeUsed(mount.getUsedSpace());
                                    info.setVolumeFree(mount.getFreeSpace());
                                });

                        // Each exclusion reason adds two dynamic fields named from a prefix plus
                        // the key's constant name, so a key named TEMP gives "excludedCountByTEMP"
                        // and "excludedSizeByTEMP".
                        result.getExcludedByCounts().forEach(
                                (key, value) -> {
                                    final String name = key.name();
                                    info.setDynamic(
                                            MessageFormat.format("{0}{1}", "excludedCountBy", name),
                                            value.getItemCount());
                                    info.setDynamic(
                                            MessageFormat.format("{0}{1}", "excludedSizeBy", name),
                                            value.getTotalSize());
                                });
                    });
        }
    }

    /**
     * Every value is sent as a string under the key exactly as written here; VolumesScanned counts
     * all volume records passed in, whether or not a scan result matched them.
     */
    private void prepareAnalysisTelemetryData(
            final AnalysisTaskSummary summary,
            final Collection<DataStoreAgentVolumeIndexRecord> volumeInfo) {

        telemetryMessenger.addTelemetryData("ScanType",
                taskInvocationType.getStartedMessage(strRes, "ScanAnalysis", startTime.toEpochMilli()));
        telemetryMessenger.addTelemetryData("SelectedSize", String.valueOf(summary.getSelectedTotalSize()));
        telemetryMessenger.addTelemetryData("SelectedFilesCount", String.valueOf((summary.getSelectedItemCount())));
        telemetryMessenger.addTelemetryData("ScannedSized", String.valueOf(summary.getTotalScannedSize()));
        telemetryMessenger.addTelemetryData("ScannedFilesCount", String.valueOf(summary.getTotalScannedItemCount()));
        telemetryMessenger.addTelemetryData("VolumesScanned", String.valueOf(volumeInfo.size()));
        telemetryMessenger.addTelemetryData("ErrorCount", String.valueOf(summary.getErrorCount()));

    }
}
