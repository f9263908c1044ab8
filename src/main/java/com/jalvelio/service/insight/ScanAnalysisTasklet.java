/*
 * Runs as a Tasklet whose execute works through its setup in a fixed order, each step needing the
 * one before. It resolves the account, starts the agent and gets its client, then builds the
 * volume list from local roots plus network shares. The scan is then handed to
 * InsightScanTaskService together with its result supplier and the run's token. execute returns a
 * Result built from the issues collected so far. getStatus can be polled at any time and takes its
 * status string from the task service's current results.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.dto.insight.InsightScanTaskResult;
import com.jalvelio.dto.tasks.AnalysisProgress;
import com.jalvelio.dto.tasks.ScanAnalysisSuccess;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.insight.index.DataStoreAgentClient;
import com.jalvelio.service.insight.index.DataStoreAgentManager;
import com.jalvelio.service.insight.index.DataStoreAgentService;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.jalvelio.service.insight.services.InsightScanOperationService;
import com.jalvelio.service.insight.services.InsightScanTaskService;
import com.jalvelio.service.network.NetworkFeatureService;
import com.jalvelio.service.tasks.Tasklet;
import com.talrotro.archiving.RehydrationServiceClient;
import com.talrotro.archiving.RehydrationServiceFactory;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up one insight scan: resolves the backup account, starts the data store agent if it is not
 * running, lists the local volumes and configured network shares, then queues the scan itself on
 * the insight scan task service. The scan reports its own outcome through its messenger.
 */
public class ScanAnalysisTasklet implements Tasklet {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanAnalysisTasklet.class);

    /**
     * The run's start, used for the progress start time, the scan's startMillis and both elapsed
     * figures.
     */
    private final Instant startTime;
    private final StringResource strRes;
    private final CancellationToken cancellationToken;
    private final IssueCollector issueCollector;
    private final TaskProgressStageInfo taskProgressStageInfo;
    private final BackupAccountResolver backupAccountResolver;
    private final OsInfoScanAnalysisService osInfoScanAnalysisService;
    private final RehydrationServiceFactory rehydrationServiceFactory;
    private final TelemetrySession telemetrySession;
    private final NetworkFeatureService networkFeatureService;
    private final InsightScanOperationService insightScanOperationService;
    private final InsightScanTaskService insightScanTaskService;
    private final DataStoreAgentService dataStoreAgentService;
    private final DataStoreAgentManager dataStoreAgentManager;

    public ScanAnalysisTasklet(Instant startTime, StringResource strRes, CancellationToken cancellationToken,
                               IssueCollector issueCollector, TaskProgressStageInfo taskProgressStageInfo,
                               BackupAccountResolver backupAccountResolver, OsInfoScanAnalysisService osInfoScanAnalysisService,
                               RehydrationServiceFactory rehydrationServiceFactory, TelemetrySession telemetrySession,
                               NetworkFeatureService networkFeatureService, InsightScanOperationService insightScanOperationService,
                               InsightScanTaskService insightScanTaskService, DataStoreAgentService dataStoreAgentService,
                               DataStoreAgentManager dataStoreAgentManager) {
        this.startTime = startTime;
        this.strRes = strRes;
        this.cancellationToken = cancellationToken;
        this.issueCollector = issueCollector;
        this.taskProgressStageInfo = taskProgressStageInfo;
        this.backupAccountResolver = backupAccountResolver;
        this.osInfoScanAnalysisService = osInfoScanAnalysisService;
        this.rehydrationServiceFactory = rehydrationServiceFactory;
        this.telemetrySession = telemetrySession;
        this.networkFeatureService = networkFeatureService;
        this.insightScanOperationService = insightScanOperationService;
        this.insightScanTaskService = insightScanTaskService;
        this.dataStoreAgentService = dataStoreAgentService;
        this.dataStoreAgentManager = dataStoreAgentManager;
    }

    @Override
    public Result execute() throws Exception {
        // Stage and start time are published on the shared progress info before the first step
        // that can fail or block.
        taskProgressStageInfo.setStage(TaskProgressStage.PREPARING);
        taskProgressStageInfo.setStartedTime(startTime.toEpochMilli());
        BackupAccountResolver.Result account = backupAccountResolver.resolve();
        // Cancellation is checked here and again after the rehydration probe, so a cancelled run
        // goes no further at those points.
        cancellationToken.check();

        // The scan writes its index through the data store agent, a process of its own.
        dataStoreAgentService.startDataStoreAgent(LOGGER::info);
        // If the manager has no client after the start call, the run fails with an IOException
        // carrying the "datastore.agent.not.found" string.
        DataStoreAgentClient client = dataStoreAgentManager.getDataStoreAgentClient()
                .orElseThrow(() -> new IOException(strRes.getString("datastore.agent.not.found")));

        List<String> networkShares = getConfiguredNetworkShares();
        // Copied into an ArrayList because the shares are appended to it; each share becomes one
        // more volume record named by its share path.
        List<DataStoreAgentVolumeIndexRecord> volumeInfo = new ArrayList<>(osInfoScanAnalysisService.getVolumeInfo());
        networkShares.forEach(share -> volumeInfo.add(new DataStoreAgentVolumeIndexRecord(share)));
        // Archived files are scanned as their stubs; the log tells whether recalls were possible.
        try (RehydrationServiceClient rehydration = rehydrationServiceFactory.create()) {
            // The client is opened only to log these two flags, and the try block closes it at
            // once.
            LOGGER.info("Rehydration service known: {}, running: {}", rehydration.isEndPointKnown(), rehydration.isRunning());
        }
        cancellationToken.check();

        long startMillis = startTime.toEpochMilli();
        // runTask receives the scan as the work, getResults as the way to read its outcome, and
        // the run's token. The lambda captures the account, volume list, agent client and share
        // list built above.
        insightScanTaskService.runTask(
                () -> insightScanOperationService.scan(account.getAccount(), startMillis, volumeInfo, client, networkShares),
                insightScanOperationService::getResults,
                cancellationToken);
        telemetrySession.trackEvent("InsightScanQueued");

        // Issues are read at this point for the warning and error flags, so they reflect only what
        // was collected so far.
        IssueSummary issueSummary = IssueSummary.summarize(issueCollector.getIssues());
        ScanAnalysisSuccess success = new ScanAnalysisSuccess();
        success.setStarted(startMillis);
        // The duration covers startTime up to this line; for example, a start at 1000 ms and a
        // current time of 4500 ms give 3500.
        success.setDuration(System.currentTimeMillis() - startMillis);
        success.setIssueCount(issueCollector.count());
        // The first flag is set by any warning issue and the second by any error or fatal issue.
        return new Result(issueSummary.getWarningCount() > 0, issueSummary.getErrorAndFatalCount() > 0, success,
                issueCollector.getIssues());
    }

    private List<String> getConfiguredNetworkShares() throws IOException {
        List<String> shares = new ArrayList<>();
        // When the network feature is disabled the list stays empty and getAllNetworkVolumes is
        // not called.
        if (networkFeatureService.isEnabled()) {
            // Adds one entry per share on each server, built from the server and share names by
            // NetworkPath.toNetworkSharePath.
            networkFeatureService.getAllNetworkVolumes().getServers().forEach(server -> server.getShares().forEach(share ->
                    shares.add(NetworkPath.toNetworkSharePath(server.getName(), share.getName(), false).getName())));
        }
        return shares;
    }

    @Override
    public TaskStatusValue getStatus() {
        AnalysisProgress progress = new AnalysisProgress();
        progress.setStarted(startTime.toEpochMilli());
        progress.setElapsed(System.currentTimeMillis() - startTime.toEpochMilli());
        progress.setIssueCount(issueCollector.count());
        // Null until the task service has results, or if the results carry no status.
        progress.setStatusString(insightScanTaskService.getResults().map(InsightScanTaskResult::getStatus).orElse(null));
        return progress;
    }
}
