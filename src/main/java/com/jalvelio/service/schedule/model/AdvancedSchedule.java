/*
 * Models a weekly schedule with zero or more trigger times per weekday, switched on or off as a
 * whole. The constructor stores an immutable map with an entry for all seven days, so the query
 * methods look up any weekday without a null check. hasTriggersBetween tests a local date-time
 * span and getNextTrigger finds the earliest trigger strictly after an instant in the system zone;
 * when disabled, neither reports a trigger.
 */
package com.jalvelio.service.schedule.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A weekly schedule with multiple trigger times
 */
public class AdvancedSchedule implements Schedule {

    private final boolean enabled;
    private final Map<DayOfWeek, List<LocalTime>> times;

    /**
     * Days missing from the given map get an empty list, and each present list is copied into an
     * immutable list, which rejects null times, so later edits to the caller's map have no effect
     * here.
     */
    AdvancedSchedule(boolean enabled, Map<DayOfWeek, List<LocalTime>> times) {
        Preconditions.checkNotNull(times);
        this.enabled = enabled;

        ImmutableMap.Builder<DayOfWeek, List<LocalTime>> builder = ImmutableMap.builder();

        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            builder.put(dayOfWeek, times.containsKey(dayOfWeek) ? ImmutableList.copyOf(times.get(dayOfWeek)) : ImmutableList.of());
        }
        this.times = builder.build();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns a mutable copy, so callers can edit it without changing the schedule.
     */
    public List<LocalTime> getTimes(DayOfWeek dayOfWeek) {
        return Lists.newArrayList(times.get(dayOfWeek));
    }

    public Map<DayOfWeek, List<LocalTime>> getTimes() {
        return Maps.newHashMap(times);
    }

    @Override
    public boolean hasTriggersBetween(LocalDateTime start, LocalDateTime end) {
        if (!enabled) {
            return false;
        }

        LocalTime endTime = end.toLocalTime();
        LocalTime startTime = start.toLocalTime();

        // Same day: a time counts if start <= time < end, so a trigger exactly at start is
        // included and one exactly at end is not.
        if (LocalDate.from(start).equals(LocalDate.from(end))) {
            return times.get(start.getDayOfWeek()).stream()
                    .filter(time -> !time.isBefore(startTime) && time.isBefore(endTime))
                    .findFirst().isPresent();
        }

        // Span crosses midnight: for Friday 22:00 to Monday 08:00, Friday times from 22:00 on,
        // Monday times before 08:00 and any Saturday or Sunday time count; here the start day is
        // checked.
        Optional<LocalTime> trigger = times.get(start.getDayOfWeek()).stream()
                .filter(time -> !time.isBefore(startTime)).findFirst();

        if (trigger.isPresent()) {
            return true;
        }

        trigger = times.get(end.getDayOfWeek()).stream()
                .filter(time -> time.isBefore(endTime))
                .findFirst();

        if (trigger.isPresent()) {
            return true;
        }

        // The dates strictly between the start day and the end day count if they have any time at
        // all.
        return Stream.iterate(start.plusDays(1L), date -> date.plusDays(1L))
                .limit(ChronoUnit.DAYS.between(start.toLocalDate().plusDays(1L), end.toLocalDate()))
                .filter(date -> times.get(date.getDayOfWeek()).size() > 0)
                .findFirst().isPresent();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdvancedSchedule)) {
            return false;
        }
        AdvancedSchedule that = (AdvancedSchedule) o;
        return enabled == that.enabled && Objects.equals(times, that.times);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, times);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("enabled", enabled)
                .add("times", times)
                .toString();
    }

    @Override
    public Optional<Instant> getNextTrigger(Instant time) {
        if (!enabled) {
            return Optional.empty();
        }
        // Candidates are built in the system zone, using the offset in force at each trigger time.
        ZonedDateTime zonedDateTime = time.atZone(ZoneId.systemDefault());
        Stream<Instant> triggers = Stream.empty();
        for (Map.Entry<DayOfWeek, List<LocalTime>> entry : times.entrySet()) {
            DayOfWeek dayOfWeek = entry.getKey();
            // Today's own times are added here because TemporalAdjusters.next for the current
            // weekday jumps a full week ahead.
            if (dayOfWeek.compareTo(zonedDateTime.getDayOfWeek()) == 0) {
                triggers = Stream.concat(triggers, getTriggersOn(entry.getValue(), zonedDateTime));
            }
            // next always moves one to seven days ahead, so together with today's times every
            // candidate in the coming week is covered.
            triggers = Stream.concat(triggers, getTriggersOn(entry.getValue(), zonedDateTime.with(TemporalAdjusters.next(dayOfWeek))));
        }
        // Candidates at or before the given instant are dropped, and all-empty lists give an empty
        // result; e.g. at Monday 10:00 with Monday times 09:00 and 12:00, today's 12:00 wins.
        return triggers.filter(instant -> instant.isAfter(time))
                .min(Instant::compareTo);
    }

    /**
     * Places each local time on the given date in that date's zone and converts it to an instant.
     */
    private Stream<Instant> getTriggersOn(List<LocalTime> times, ZonedDateTime date) {
        return times.stream()
                .map(time -> time.atDate(date.toLocalDate()).atZone(date.getZone()).toInstant());

    }
}
