package com.jalvelio.service.schedule.model;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Optional;

/**
 * When backups are triggered.
 */
public interface Schedule {

    boolean isEnabled();

    /**
     * Whether a trigger falls strictly between the two times.
     */
    boolean hasTriggersBetween(LocalDateTime start, LocalDateTime end);

    /**
     * The first trigger after the given time; empty when the schedule never triggers.
     */
    Optional<Instant> getNextTrigger(Instant time);
}
