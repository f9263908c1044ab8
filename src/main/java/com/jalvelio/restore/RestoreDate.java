/*
 * Wraps the non-null instant a restore started at; equality, hash code and text all come from that
 * instant alone.
 */
package com.jalvelio.restore;

import com.google.common.base.Preconditions;

import java.time.Instant;

/**
 * When a restore was started.
 */
public final class RestoreDate {
    private final Instant date;

    public RestoreDate(Instant date) {
        this.date = Preconditions.checkNotNull(date, "date");
    }

    public Instant getDate() {
        return date;
    }

    /**
     * Whole seconds since the epoch; the nanosecond part is dropped, so two unequal dates can give
     * the same value.
     */
    public long getDateInSeconds() {
        return date.getEpochSecond();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RestoreDate && date.equals(((RestoreDate) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return date.toString();
    }
}
