/*
 * Schedules recurring scan-analysis requests on a Spring task scheduler: either a daily check at
 * 10:00 local time or a profile scan at a caller-given hour and minute. Each start call registers
 * a task whose trigger works out the next run from the current time. stop cancels whichever
 * futures have been set. The futures are plain fields with no locking, so callers keep start and
 * stop calls in order themselves.
 */
package com.jalvelio.agentservice.insight;

import com.jalvelio.agentservice.analysis.ScanAnalysisTaskService;
import com.jalvelio.util.type.HourMinute;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;

import java.time.Instant;
import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

@Component
public class InsightScanScheduleConfigImpl implements SchedulingConfigurer, InsightScanScheduleConfig {
    private final ScanAnalysisTaskService scanAnalysisTaskService;
    private final TaskScheduler scheduler;
    private ScheduledFuture<?> profileFuture;
    private ScheduledFuture<?> dailyFuture;

    @Autowired
    public InsightScanScheduleConfigImpl(ScanAnalysisTaskService scanAnalysisTaskService, ThreadPoolTaskScheduler scheduler) {
        this.scanAnalysisTaskService = scanAnalysisTaskService;
        this.scheduler = scheduler;
    }

    private Instant getNextProfileScheduledDate(HourMinute scheduledTime) {

        Calendar nextSchedule = Calendar.getInstance();
        nextSchedule.set(Calendar.HOUR_OF_DAY, scheduledTime.getHour());
        nextSchedule.set(Calendar.MINUTE, scheduledTime.getMinute());
        nextSchedule.set(Calendar.SECOND, 0);
        nextSchedule.set(Calendar.MILLISECOND, 0);
        // If the target time has already passed today, roll it to tomorrow. For example, at 14:30
        // a 09:15 target runs at 09:15 the next day, while a 16:00 target stays today.
        if (nextSchedule.compareTo(Calendar.getInstance()) < 0) {
            nextSchedule.add(Calendar.DAY_OF_YEAR, 1);
        }
        return nextSchedule.getTime().toInstant();
    }

    private Instant getNextDailyScheduledDate() {
        Calendar nextSchedule = Calendar.getInstance();

        // Set time to 10:00:00.000
        nextSchedule.set(Calendar.HOUR_OF_DAY, 10);
        nextSchedule.set(Calendar.MINUTE, 0);
        nextSchedule.set(Calendar.SECOND, 0);
        nextSchedule.set(Calendar.MILLISECOND, 0);

        // If that time has passed, schedule for the next day
        if (nextSchedule.compareTo(Calendar.getInstance()) < 0) {
            nextSchedule.add(Calendar.DAY_OF_YEAR, 1);
        }

        return nextSchedule.getTime().toInstant();
    }

    @Override
    public void startDaily() {
        // The trigger is consulted again after each run; by then 10:00 that day is past, so it
        // yields 10:00 the next day.
        dailyFuture = scheduler.schedule(
                () -> {
                    scanAnalysisTaskService.queueScanTask(ScanAnalysisTaskRequest.DAILY_CHECK);
                },
                triggerContext -> getNextDailyScheduledDate()
        );

    }

    @Override
    public void startProfile(HourMinute profileTime) {

        profileFuture = scheduler.schedule(
                () -> {
                    scanAnalysisTaskService.queueScanTask(ScanAnalysisTaskRequest.PROFILE);
                },
                triggerContext -> getNextProfileScheduledDate(profileTime)
        );

    }

    @Override
    public void stop() {
        if (profileFuture != null) {
            // cancel(true) may interrupt a queueing call that is running at that moment.
            profileFuture.cancel(true);
        }
        if (dailyFuture != null) {
            dailyFuture.cancel(true);
        }
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Makes Spring's scheduled-task processing use the same injected scheduler.
        taskRegistrar.setTaskScheduler(scheduler);
    }
}
