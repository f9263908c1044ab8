/*
 * Queues lifecycle analysis tasks on the TaskExecutor, hourly from a scheduler or on demand
 * through queueLifecycleAnalysis. Each run gets a new LifecycleAnalysisTask with a telemetry
 * session taken at queue time and its own TaskLogFactory. All runs share one
 * AgentInfoReportBreaker, built with a 24-hour duration on the UTC clock, so its state carries
 * over from run to run. The executor's task id is returned to on-demand callers and logged when
 * non-empty.
 */
package com.jalvelio.agentservice.services;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.cloud.StoragePlatformProvider;
import com.jalvelio.agentservice.lifecycle.AgentInfoReportBreaker;
import com.jalvelio.agentservice.lifecycle.LifecycleAnalysisTask;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.tasks.TaskLog;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.settings.ClientLastReportedVersionSetting;
import com.google.common.base.Strings;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.time.Clock;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LifecycleService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LifecycleService.class);

    private final TelemetrySessionProvider telemetrySessionProvider;
    private final StringResource strRes;
    private final TaskExecutor executor;
    private final AccountSettingsManager accountSettingsManager;
    private final StoragePlatformProvider storagePlatformProvider;
    private final TaskLogConfigurationFactory taskMemoryLogConfigurationFactory;
    private final ClientLastReportedVersionSetting clientLastReportedVersionSetting;
    private final ApplicationInfo applicationInfo;

    /**
     * Created once per bean rather than per task, so its 24-hour window persists across scheduled
     * and on-demand runs.
     */
    private final AgentInfoReportBreaker breaker = new AgentInfoReportBreaker(Clock.systemUTC(), Duration.ofHours(24));

    @Autowired
    LifecycleService(final TelemetrySessionProvider telemetrySessionProvider,
                     final StringResource strRes,
                     final TaskExecutor executor,
                     final AccountSettingsManager accountSettingsManager,
                     final StoragePlatformProvider storagePlatformProvider,
                     final TaskLogConfigurationFactory taskMemoryLogConfigurationFactory,
                     final ClientLastReportedVersionSetting clientLastReportedVersionSetting,
                     final ApplicationInfo applicationInfo) {
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.strRes = strRes;
        this.executor = executor;
        this.accountSettingsManager = accountSettingsManager;
        this.storagePlatformProvider = storagePlatformProvider;
        this.taskMemoryLogConfigurationFactory = taskMemoryLogConfigurationFactory;
        this.clientLastReportedVersionSetting = clientLastReportedVersionSetting;
        this.applicationInfo = applicationInfo;
    }

    /**
     * 60*60*1000 ms gives a one-hour gap after each call returns, and 1000*60*2 ms starts the
     * first call 2 minutes after startup. The method only queues the task, so the gap runs from
     * queueing, not from when the task finishes.
     */
    @Scheduled(fixedDelay = 60 * 60 * 1000, initialDelay = 1000 * 60 * 2)
    private void periodicLifecycleAnalysis() {
        // Only the scheduled path checks the account. On-demand callers of queueLifecycleAnalysis
        // bypass this check.
        if (!accountSettingsManager.isAccountConfigured()) return;
        queueLifecycleAnalysis();
    }

    public String queueLifecycleAnalysis() {
        final String taskId = executor.executeTask(
                new LifecycleAnalysisTask(
                        telemetrySessionProvider.get(),
                        strRes,
                        new TaskLogFactory(),
                        accountSettingsManager,
                        storagePlatformProvider,
                        clientLastReportedVersionSetting,
                        applicationInfo,
                        breaker)
        );
        // A null or empty id is not logged, but it is still returned to the caller unchanged.
        if (!Strings.isNullOrEmpty(taskId)) {
            LOGGER.info(strRes.format("lifecycle.analysis.task.queued.id", taskId));
        }
        return taskId;
    }

    /**
     * Inner rather than static so it can reach taskMemoryLogConfigurationFactory. It remembers the
     * memory log of the configuration it created most recently.
     */
    private class TaskLogFactory implements LifecycleAnalysisTask.TaskLogFactory {

        private TaskLog memoryLog = null;

        @Override
        public TaskLogConfiguration create() {
            TaskLogConfiguration configuration = taskMemoryLogConfigurationFactory.create();
            memoryLog = configuration.getMemoryLog();
            return configuration;
        }

        @Override
        public TaskLog getMemoryLog() {
            // Before create has run, callers get TaskLog.empty() instead of null.
            if (memoryLog == null) {
                return TaskLog.empty();
            }
            return memoryLog;
        }
    }
}
