/*
 * Bundles two backup schedules, each with its own enabled flag: a daily one with a single time,
 * and an advanced one with times for each day of the week. Jackson builds all of them through
 * their annotated constructors. The outer model and DailySchedule keep their values as passed,
 * while AdvancedSchedule swaps a missing times map for an empty one. None of the three classes
 * defines equals or hashCode.
 */
package com.jalvelio.dto.schedule;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;

public class ScheduleTransferModel {

    /** One backup a day at a set time. */
    public static class DailySchedule {
        private final boolean enabled;
        /**
         * May be null; nothing here checks it against enabled.
         */
        private final LocalTime time;

        @JsonCreator
        public DailySchedule(@JsonProperty("enabled") boolean enabled, @JsonProperty("time") LocalTime time) {
            this.enabled = enabled;
            this.time = time;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public LocalTime getTime() {
            return time;
        }
    }

    /** Backups at set times on each day of the week. */
    public static class AdvancedSchedule {
        private final boolean enabled;
        private final Map<DayOfWeek, List<LocalTime>> times;

        /**
         * Map.of() is immutable, so a schedule read without times yields a map that throws on put;
         * a supplied map and its lists are stored uncopied.
         */
        @JsonCreator
        public AdvancedSchedule(@JsonProperty("enabled") boolean enabled, @JsonProperty("times") Map<DayOfWeek, List<LocalTime>> times) {
            this.enabled = enabled;
            // the service's mapper leaves out default values, so a schedule with no times comes without them
            this.times = times == null ? Map.of() : times;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Map<DayOfWeek, List<LocalTime>> getTimes() {
            return times;
        }
    }

    /**
     * Either schedule may be null, since the constructor keeps whatever it is passed.
     */
    private final DailySchedule daily;
    private final AdvancedSchedule advanced;

    @JsonCreator
    public ScheduleTransferModel(@JsonProperty("daily") DailySchedule daily, @JsonProperty("advanced") AdvancedSchedule advanced) {
        this.daily = daily;
        this.advanced = advanced;
    }

    public DailySchedule getDaily() {
        return daily;
    }

    public AdvancedSchedule getAdvanced() {
        return advanced;
    }
}
