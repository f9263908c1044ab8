package com.jalvelio.service.schedule.model;

import com.google.common.base.Preconditions;

import java.time.LocalTime;

/**
 * Edits a {@link DailySchedule}. A new editor holds the default schedule: on, at noon.
 */
public class DailyScheduleEditor {
    private boolean enabled = true;
    private LocalTime time = LocalTime.NOON;

    public DailyScheduleEditor() {
    }

    public DailyScheduleEditor(boolean enabled, LocalTime time) {
        this.enabled = enabled;
        this.time = Preconditions.checkNotNull(time, "time");
    }

    public DailySchedule build() {
        return new DailySchedule(enabled, time);
    }
}
