package com.talrotro.schedule;

/**
 * Posted on the event bus when the scheduler has started the last backup due today, so work that
 * must follow the day's backups, such as archiving, can be scheduled.
 */
public class LastBackupForTodayScheduledEvent {

    @Override
    public String toString() {
        return "LastBackupForTodayScheduledEvent";
    }
}
