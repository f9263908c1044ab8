/*
 * Combines one daily and one advanced schedule into a single schedule: it is enabled when either
 * part is, has a trigger in a span when either part does, and its next trigger is the earlier of
 * the two parts' next triggers. Both parts must be non-null, since every method calls them
 * directly.
 */
package com.jalvelio.service.schedule.model;

import com.google.common.base.MoreObjects;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.Optional;

public class ScheduleModel implements Schedule {

    private final DailySchedule daily;
    private final AdvancedSchedule advanced;

    public ScheduleModel(DailySchedule daily, AdvancedSchedule advanced) {
        this.daily = daily;
        this.advanced = advanced;
    }

    public DailySchedule getDaily() {
        return daily;
    }

    public AdvancedSchedule getAdvanced() {
        return advanced;
    }

    @Override
    public boolean isEnabled() {
        return daily.isEnabled() || advanced.isEnabled();
    }

    @Override
    public boolean hasTriggersBetween(LocalDateTime start, LocalDateTime end) {
        if (start == null || end == null) {
            return false;
        }

        // Null bounds and empty or reversed spans report no trigger, so through this method the
        // parts are only asked about spans with start before end.
        if (start.isEqual(end) || start.isAfter(end)) {
            return false;
        }

        return daily.hasTriggersBetween(start, end) || advanced.hasTriggersBetween(start, end);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScheduleModel)) {
            return false;
        }
        ScheduleModel that = (ScheduleModel) o;
        return Objects.equals(daily, that.daily) && Objects.equals(advanced, that.advanced);
    }

    @Override
    public int hashCode() {
        return Objects.hash(daily, advanced);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("daily", daily)
                .add("advanced", advanced)
                .toString();
    }

    @Override
    public Optional<Instant> getNextTrigger(Instant time) {
        return min(daily.getNextTrigger(time), advanced.getNextTrigger(time));
    }

    /**
     * An empty input is skipped; when both are present and equal, b is returned, which holds the
     * same instant.
     */
    private Optional<Instant> min(Optional<Instant> a, Optional<Instant> b) {
        if (a.isPresent()) {
            if (b.isPresent()) {
                return a.get().isBefore(b.get()) ? a : b;
            } else {
                return a;
            }
        } else {
            return b;
        }


    }
}
