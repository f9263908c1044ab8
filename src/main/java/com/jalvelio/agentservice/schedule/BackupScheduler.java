/*
 * Runs a background thread that fires scheduled backups. The loop sleeps 500 ms at a time and,
 * every 5 s, asks the BackupsService whether a schedule trigger fell between the previous tick and
 * now. A backup is started only when all of these hold: no scheduled backup is already queued or
 * active, a trigger fell in the window, a connection property store exists for the config path,
 * and the scheduler is not disabled. After starting one, it posts LastBackupForTodayScheduledEvent
 * on the EventBus if nothing more is scheduled for today. init starts the thread, shutdown stops
 * it, and setDisabled may be called from any thread while it runs.
 */
package com.jalvelio.agentservice.schedule;

import com.jalvelio.agentservice.backup.stored.BackupsService;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.service.backup.BackupInvocationType;
import com.jalvelio.util.setting.PropertyStore;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.talrotro.schedule.LastBackupForTodayScheduledEvent;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BackupScheduler, thread polling configured schedule asking for due backup to fire
 */
public final class BackupScheduler extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupScheduler.class);
    /**
     * Ticks are at least this far apart. The 500 ms sleep in run bounds how late a tick can be,
     * and how long stop or interrupt takes to be noticed.
     */
    private static final long SCHEDULE_CHECK_INTERVAL_MS = 5000L;
    private final BackupsService backupsService;
    private final EventBus eventBus;
    private final ConfigPath configPath;
    /**
     * Volatile because shutdown writes it from the caller's thread while the loop reads it.
     */
    private volatile boolean stopFlag;
    /**
     * Read only after a trigger has been found. A window that triggers while the scheduler is
     * disabled is consumed and is not replayed once it is enabled again.
     */
    protected volatile boolean disabled;

    public BackupScheduler(BackupsService backupsService, EventBus eventBus, ConfigPath configPath) {
        super("BackupScheduler");
        this.backupsService = Preconditions.checkNotNull(backupsService, "backupsService");
        this.eventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        this.configPath = configPath;
    }

    /**
     * Thread.start may be called only once, so a second init throws IllegalThreadStateException.
     */
    public void init() {
        this.start();
    }

    /**
     * The interrupt wakes the sleep, and run then returns through its InterruptedException branch,
     * which skips the "Scheduler terminated." log.
     */
    public void shutdown() {
        this.stopFlag = true;
        this.interrupt();
    }

    public void setDisabled(boolean val) {
        LOGGER.trace("[scheduler] setDisabled({})", val);
        this.disabled = val;
    }

    public void run() {
        long nextSchedule = System.currentTimeMillis();
        this.stopFlag = false;
        // The first window starts when the thread starts, so triggers from before that are never
        // seen.
        Date lastScheduleAttemptTime = new Date();
        Date now;
        LOGGER.trace("[scheduler] loop started, tick interval {}ms", SCHEDULE_CHECK_INTERVAL_MS);
        while(!this.stopFlag && !this.isInterrupted()) {
            try {
                sleep(500L);
            } catch (IllegalMonitorStateException e) {
            } catch (InterruptedException e) {
                LOGGER.info("Scheduler thread interrupted");
                return;
            }

            if (nextSchedule <= System.currentTimeMillis()) {
                // The next deadline is set before the work, so the 5 s spacing counts from the
                // start of this tick.
                nextSchedule = System.currentTimeMillis() + SCHEDULE_CHECK_INTERVAL_MS;

                try {
                    now = new Date();
                    Date prev = lastScheduleAttemptTime;
                    // The window is advanced before any check. Windows are therefore contiguous:
                    // ticks at t and t+5s check exactly [t, t+5s]. A tick skipped below, for an
                    // active backup, no connection, disabled or an exception, drops its triggers
                    // for good.
                    lastScheduleAttemptTime = now;
                    LOGGER.trace("[scheduler] tick window {} -> {}", prev, now);

                    if (this.backupsService.isScheduledBackupQueuedOrActive()) {
                        LOGGER.trace("[scheduler] skip: scheduled backup already queued/active");
                        continue;
                    }

                    if (!this.backupsService.hasScheduleTriggeredBetween(prev, now)) {
                        LOGGER.trace("[scheduler] hasTriggered=false -> continue (no trigger in window)");
                        continue;
                    }

                    if(!PropertyStore.getConnectionPropertyStore(configPath).isPresent()) {
                        LOGGER.error("[scheduler] no connection");
                        continue;
                    }

                    if (disabled) {
                        LOGGER.info("[scheduler] disabled");
                        continue;
                    }

                    LOGGER.trace("[scheduler] trigger detected; invoking backup(SCHEDULE)");
                    String taskId = this.backupsService.backup(BackupInvocationType.SCHEDULE);
                    LOGGER.trace("[scheduler] backup(SCHEDULE) -> id='{}'", taskId);

                    // The check uses the same now that closed the window, not the time after
                    // backup returned.
                    if (!this.backupsService.hasMoreScheduledForToday(now.toInstant())) {
                        this.eventBus.post(new LastBackupForTodayScheduledEvent());
                    }
                } catch (Exception e) {
                    // An exception is logged and the loop goes on. Its window was already
                    // advanced, so that trigger is not retried.
                    LOGGER.error("Exception", e);
                }
            }
        }

        LOGGER.info("Scheduler terminated.");
    }

}
