/*
 * Collects an advanced schedule's enabled flag and per-day times, and build() hands them to a new
 * AdvancedSchedule.
 */
package com.jalvelio.service.schedule.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

/**
 * Edits an {@link AdvancedSchedule}. A new editor holds an empty schedule that is off.
 */
public class AdvancedScheduleEditor {
    private boolean enabled;
    /**
     * Starts as an empty immutable map, so build() works without the two-argument constructor.
     */
    private Map<DayOfWeek, List<LocalTime>> times = ImmutableMap.of();

    public AdvancedScheduleEditor() {
    }

    public AdvancedScheduleEditor(boolean enabled, Map<DayOfWeek, List<LocalTime>> times) {
        this.enabled = enabled;
        // A null map is rejected here. The reference is kept as given, not copied by the editor.
        this.times = Preconditions.checkNotNull(times, "times");
    }

    public AdvancedSchedule build() {
        return new AdvancedSchedule(enabled, times);
    }
}
