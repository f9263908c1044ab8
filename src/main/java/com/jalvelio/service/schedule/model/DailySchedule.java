/*
 * Models one trigger per day at a fixed local time, which can be disabled. It answers whether a
 * trigger falls inside a local date-time span and when the next trigger after an instant occurs,
 * using the system time zone.
 */
package com.jalvelio.service.schedule.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;

/**
 * A simple schedule (daily trigger at given time)
 */
public class DailySchedule implements Schedule {

    private final boolean enabled;
    private final LocalTime time;

    /**
     * The hour and minute to trigger
     */
    DailySchedule(boolean enabled, LocalTime time) {
        Preconditions.checkNotNull(time);
        this.enabled = enabled;
        this.time = time;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public LocalTime getTime() {
        return time;
    }

    @Override
    public boolean hasTriggersBetween(LocalDateTime start, LocalDateTime end) {
        // Finds the first trigger after start, with both bounds exclusive.
        LocalDateTime trigger = start.toLocalDate().atTime(this.time);
        // A trigger exactly at start does not count and moves to the next day; e.g. start 10:00
        // with time 09:00 gives 09:00 the next day, and end must be later than that.
        if (!trigger.isAfter(start)) {
            trigger = trigger.plusDays(1);
        }
        // A disabled schedule returns false even though the candidate was computed.
        return enabled && trigger.isBefore(end);
    }

    @Override
    public Optional<Instant> getNextTrigger(Instant time) {
        if (!enabled) {
            return Optional.empty();
        }
        ZonedDateTime nowDateTime = time.atZone(ZoneId.systemDefault());
        Instant today = this.time.atDate(nowDateTime.toLocalDate()).atZone(nowDateTime.getZone()).toInstant();
        // Only an instant strictly before today's trigger gets today's; e.g. at 08:00 with time
        // 07:30 the result is 07:30 tomorrow.
        if (time.isBefore(today)) {
            return Optional.of(today);
        }
        return Optional.of(this.time.atDate(nowDateTime.plusDays(1).toLocalDate()).atZone(nowDateTime.getZone()).toInstant());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DailySchedule)) {
            return false;
        }
        DailySchedule that = (DailySchedule) o;
        return enabled == that.enabled && Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, time);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("enabled", enabled)
                .add("time", time)
                .toString();
    }
}
