/*
 * Decides whether an insight scan may be queued for a given requester and, if allowed, has
 * ScanAnalysisTaskFactory build the task and hands it to the task executor, returning the
 * executor's task id. Checks run in this order: insight settings must have discovery on and a
 * licence, then per-requester rules based on the discovery schedule profile, the archiving
 * feature, the schedule model and the latest scans, then the factory must yield a task, and last
 * no scan task may already be running.
 */
package com.jalvelio.agentservice.analysis;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.service.insight.models.ScanAnalysisMetaInfo;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;
import com.jalvelio.service.insight.services.InsightScanTaskService;
import com.jalvelio.service.insight.services.InsightService;
import com.jalvelio.service.schedule.ScheduleService;
import com.jalvelio.service.schedule.ScheduleServiceUtils;
import com.jalvelio.service.schedule.model.ScheduleModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DiscoveryScanScheduleTimeSetting;
import com.talrotro.archiving.ArchivingFeature;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScanAnalysisTaskService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanAnalysisTaskService.class);
    private final TaskExecutor executor;
    private final ScanAnalysisTaskFactory scanAnalysisTaskFactory;
    private final InsightService insightService;
    private final StringResource strRes;
    private final DiscoveryScanScheduleTimeSetting discoveryScanScheduleTimeSetting;
    private final SettingStore settingStore;
    private final ScheduleService scheduleService;
    private final ArchivingFeature archivingFeature;
    private final InsightScanTaskService insightScanTaskService;

    @Autowired
    public ScanAnalysisTaskService(TaskExecutor executor,
                                   ScanAnalysisTaskFactory scanAnalysisTaskFactory,
                                   InsightService insightService,
                                   StringResource strRes,
                                   DiscoveryScanScheduleTimeSetting discoveryScanScheduleTimeSetting,
                                   SettingStore settingStore,
                                   ScheduleService scheduleService,
                                   ArchivingFeature archivingFeature,
                                   InsightScanTaskService insightScanTaskService) {
        this.executor = executor;
        this.scanAnalysisTaskFactory = scanAnalysisTaskFactory;
        this.insightService = insightService;
        this.strRes = strRes;
        this.discoveryScanScheduleTimeSetting = discoveryScanScheduleTimeSetting;
        this.settingStore = settingStore;
        this.scheduleService = scheduleService;
        this.archivingFeature = archivingFeature;
        this.insightScanTaskService = insightScanTaskService;
    }

    /**
     * Empty in every refusal case; the task is created before the already-running check, so a
     * built task is dropped unqueued when another scan is running.
     */
    public Optional<String> queueScanTask(ScanAnalysisTaskRequest requester) {
        InsightTransferModel settings = insightService.getInsightSettings(settingStore);
        if (settings.isDiscoveryDisabled() || !settings.isLicensed()) {
            LOGGER.debug("Insight not enabled, scan not allowed");
            return Optional.empty();
        }

        if (!canQueueScan(requester)) {
            return Optional.empty();
        }

        // Only REST counts as manual; every other requester runs with the SCHEDULE invocation
        // type.
        Optional<ScanAnalysisTask> task = scanAnalysisTaskFactory.createTask(isManual(requester) ?
                TaskInvocationType.MANUAL : TaskInvocationType.SCHEDULE, requester);

        if (task.isEmpty()) {
            return Optional.empty();
        }
        if (insightScanTaskService.taskRunning()) {
            LOGGER.warn(strRes.getString("analysis.insight.already.running"));
            return Optional.empty();
        }

        String taskId = executor.executeTask(task.get());
        LOGGER.info(strRes.format("analysis.task.queued.id.0", taskId));

        return Optional.of(taskId);
    }

    private boolean isManual(ScanAnalysisTaskRequest requester) {
        return requester == ScanAnalysisTaskRequest.REST;
    }

    /**
     * REST and PROFILE always pass. BACKUP fails when the scan time is profiled; when archiving
     * and the schedule are both enabled and nothing more is scheduled for today, it also fails,
     * e.g. even with no latest scans. Otherwise it passes only if no latest scan came from BACKUP.
     * ARCHIVE fails if profiled or if any latest scan came from ARCHIVE or BACKUP. DAILY_CHECK
     * passes only when not profiled, there are no latest scans at all and the schedule is
     * disabled.
     */
    private boolean canQueueScan(ScanAnalysisTaskRequest requester) {
        // All three values are fetched before the switch, even for REST and PROFILE, which use
        // none of them.
        boolean scanProfiled = discoveryScanScheduleTimeSetting.isProfiled(settingStore);
        List<ScanAnalysisMetaInfo.Scan> latestScans = insightService.getLatestScans();
        ScheduleModel scheduleModel = scheduleService.getScheduleModel();

        switch (requester) {
            case REST:
            case PROFILE:
                return true;
            case BACKUP:
                if (scanProfiled) {
                    return false;
                }
                if (archivingEnabled()) {
                    if (scheduleModel.isEnabled()) {
                        boolean onceOrEmpty = ScheduleServiceUtils.hasMoreScheduledForToday(Instant.now(), scheduleModel);
                        if (!onceOrEmpty) {
                            return false;
                        }
                    }
                }
                return latestScans.stream().noneMatch(checkRequest(ScanAnalysisTaskRequest.BACKUP));
            case ARCHIVE:
                if (scanProfiled) {
                    return false;
                }
                return latestScans.stream().noneMatch(checkRequest(ScanAnalysisTaskRequest.ARCHIVE)) &&
                        latestScans.stream().noneMatch(checkRequest(ScanAnalysisTaskRequest.BACKUP));
            case DAILY_CHECK:
                if (scanProfiled) {
                    return false;
                }
                if (!latestScans.isEmpty()) {
                    return false;
                }
                return !scheduleModel.isEnabled();
            default:
                // Reached only for an enum constant not listed above.
                throw new IllegalStateException(String.format("Unknown requester: %s", requester));
        }
    }

    /**
     * Matches scans whose request equals the given value; used with BACKUP and with ARCHIVE
     * despite the parameter name.
     */
    private Predicate<ScanAnalysisMetaInfo.Scan> checkRequest(ScanAnalysisTaskRequest backup) {
        return scan -> scan.getRequest().equals(backup);
    }

    private boolean archivingEnabled() {
        // Short-circuits in order, so isEnabled and isLicensed are not consulted when the feature
        // is unsupported.
        return archivingFeature.isSupported() && archivingFeature.isEnabled(settingStore) && archivingFeature.isLicensed();
    }

}
