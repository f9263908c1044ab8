/*
 * Schedules recurring scan-analysis requests on the injected task scheduler: startDaily queues a
 * daily check each day at 10:00, and startProfile queues a profile scan each day at a given hour
 * and minute. Each schedule's trigger recomputes the next run from the current clock after every
 * execution, so runs repeat daily. The returned futures are kept so that stop can cancel both.
 * Callers must call stop before starting again, because a start call replaces the stored future.
 * The same scheduler is also handed to Spring's task registrar.
 */
package com.jalvelio.agentservice.datastore;

import com.jalvelio.agentservice.analysis.ScanAnalysisTaskService;
import com.jalvelio.util.type.HourMinute;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

@Component
public class DataStoreScheduleConfigImpl implements SchedulingConfigurer, DataStoreScheduleConfig {

  private final ScanAnalysisTaskService scanAnalysisTaskService;
  private TaskScheduler scheduler;
  private ScheduledFuture<?> profileFuture;
  private ScheduledFuture<?> dailyFuture;

  @Autowired
  public DataStoreScheduleConfigImpl(ScanAnalysisTaskService scanAnalysisTaskService, ThreadPoolTaskScheduler scheduler) {
    this.scanAnalysisTaskService = scanAnalysisTaskService;
    this.scheduler = scheduler;
  }

  /**
   * Builds a date for today at the given hour and minute, with seconds and milliseconds zeroed, in
   * the default time zone, and moves it to tomorrow if that moment has passed.
   */
  private Date getNextProfileScheduledDate(HourMinute startTime) {
    Calendar instance = Calendar.getInstance();
    instance.set(Calendar.HOUR_OF_DAY, startTime.getHour());
    instance.set(Calendar.MINUTE, startTime.getMinute());
    instance.set(Calendar.SECOND, 0);
    instance.set(Calendar.MILLISECOND, 0);

    // A moment equal to now stays today; e.g. at 09:30 a 10:00 start stays today, while at 10:30
    // it moves a day ahead.
    if(instance.compareTo(Calendar.getInstance()) < 0) {
      instance.add(Calendar.DAY_OF_YEAR, 1);
    }

    return instance.getTime();
  }

  private Date getNextDailyScheduledDate() {
    Calendar instance = Calendar.getInstance();
    // The daily check uses a fixed 10:00 start, with the same roll-over to tomorrow as the profile
    // time.
    instance.set(Calendar.HOUR_OF_DAY, 10);
    instance.set(Calendar.MINUTE, 0);
    instance.set(Calendar.SECOND, 0);
    instance.set(Calendar.MILLISECOND, 0);

    if(instance.compareTo(Calendar.getInstance()) < 0) {
      instance.add(Calendar.DAY_OF_YEAR, 1);
    }

    return instance.getTime();
  }

  @Override
  public void startDaily() {
    // The trigger runs again after each execution, and since that time is past by then, the next
    // run lands a day later.
    dailyFuture = scheduler.schedule(() -> scanAnalysisTaskService.queueScanTask(ScanAnalysisTaskRequest.DAILY_CHECK),
            (triggerContext) -> getNextDailyScheduledDate().toInstant());
  }



  @Override
  public void startProfile(HourMinute startTime) {
    profileFuture = scheduler.schedule(() -> scanAnalysisTaskService.queueScanTask(ScanAnalysisTaskRequest.PROFILE),
        (triggerContext) -> getNextProfileScheduledDate(startTime).toInstant());
  }

  @Override
  public void stop() {
    if (profileFuture != null) {
      // cancel(true) also interrupts a scan request that is running at that moment.
      profileFuture.cancel(true);
    }
    if (dailyFuture != null) {
      dailyFuture.cancel(true);
    }
  }

  @Override
  public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
    // Registers the same scheduler so Spring-managed scheduled tasks share it.
    taskRegistrar.setTaskScheduler(scheduler);
  }
}
