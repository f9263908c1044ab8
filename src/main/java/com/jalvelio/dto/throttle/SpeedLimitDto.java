/*
 * An immutable speed limit, an id with a rate in bytes per second, built by Jackson through the
 * annotated constructor. Equality and hashing use both fields, so two limits with the same id but
 * different speeds are unequal.
 */
package com.jalvelio.dto.throttle;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class SpeedLimitDto {
    private final String id;
    private final long speedInBytesPerSecond;

    @JsonCreator
    public SpeedLimitDto(@JsonProperty("id") String id,
                         @JsonProperty("speedInBytesPerSecond") long speedInBytesPerSecond) {
        this.id = id;
        this.speedInBytesPerSecond = speedInBytesPerSecond;
    }

    public String getId() {
        return id;
    }

    public long getSpeedInBytesPerSecond() {
        return speedInBytesPerSecond;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SpeedLimitDto that = (SpeedLimitDto) o;
        // Objects.equals boxes the long values, so this compares them by value, like ==.
        return Objects.equals(id, that.id) &&
                Objects.equals(speedInBytesPerSecond, that.speedInBytesPerSecond);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal limits give equal hash codes.
        return Objects.hash(id, speedInBytesPerSecond);
    }

    @Override
    public String toString() {
        // Prints the id without quotes, so a null id shows as "null".
        return "SpeedLimitDto{" +
                "id=" + id +
                ", speedInBytesPerSecond=" + speedInBytesPerSecond +
                '}';
    }
}
