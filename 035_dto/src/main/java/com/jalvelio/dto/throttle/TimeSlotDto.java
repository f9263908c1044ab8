package com.jalvelio.dto.throttle;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.DayOfWeek;
import java.time.LocalTime;

/**
 * One weekly interval of the throttle schedule and the id of the speed limit that applies in it.
 */
public class TimeSlotDto {
    private final DayOfWeek startDay;
    private final DayOfWeek endDay;
    private final LocalTime startTime;
    private final LocalTime endTime;
    private final String speedLimitId;

    @JsonCreator
    public TimeSlotDto(@JsonProperty("startDay") DayOfWeek startDay,
                       @JsonProperty("endDay") DayOfWeek endDay,
                       @JsonProperty("startTime") LocalTime startTime,
                       @JsonProperty("endTime") LocalTime endTime,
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

    public LocalTime getStartTime() {
        return startTime;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    public String getSpeedLimitId() {
        return speedLimitId;
    }
}
