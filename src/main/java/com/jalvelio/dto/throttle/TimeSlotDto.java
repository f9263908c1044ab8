package com.jalvelio.dto.throttle;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.DayOfWeek;

/**
 * One weekly slot of a throttle schedule: from start day and time to end day and time ("HH:mm"), the speed limit
 * (its id as text) that applies.
 */
public class TimeSlotDto {
    private final DayOfWeek startDay;
    private final DayOfWeek endDay;
    private final String startTime;
    private final String endTime;
    private final String speedLimitId;

    @JsonCreator
    public TimeSlotDto(@JsonProperty("startDay") DayOfWeek startDay,
                       @JsonProperty("endDay") DayOfWeek endDay,
                       @JsonProperty("startTime") String startTime,
                       @JsonProperty("endTime") String endTime,
                       @JsonProperty("speedLimitId") String speedLimitId) {
        this.startDay = startDay;
        this.endDay = endDay;
        this.startTime = startTime;
        this.endTime = endTime;
        this.speedLimitId = speedLimitId;
    }

    public DayOfWeek getStartDay() {
        return startDay;
    }

    public DayOfWeek getEndDay() {
        return endDay;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getSpeedLimitId() {
        return speedLimitId;
    }
}
