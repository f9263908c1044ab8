package com.jalvelio.service.schedule;

/**
 * Posted on the event bus when the backup schedule settings have changed.
 */
public class ScheduleSettingsChangedEvent {
}
