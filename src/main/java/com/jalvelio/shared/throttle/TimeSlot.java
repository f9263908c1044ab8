/*
 * A weekly interval from a start weekday and time to an end weekday and time, carrying the id of
 * the speed limit that applies within it. An end at or before the start is read as reaching into
 * the following week.
 */
package com.jalvelio.shared.throttle;

import java.time.DayOfWeek;
import java.time.LocalTime;

public class TimeSlot {
  private final DayOfWeek startDay;
  private final DayOfWeek endDay;
  private final LocalTime startTime;
  private final LocalTime endTime;
  private final SpeedLimitId speedLimit;

  public TimeSlot( DayOfWeek startDay, DayOfWeek endDay, LocalTime startTime, LocalTime endTime,
      SpeedLimitId speedLimit ) {
    this.startDay = startDay;
    this.endDay = endDay;
    this.startTime = startTime;
    this.endTime = endTime;
    this.speedLimit = speedLimit;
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

  public SpeedLimitId getSpeedLimit() {
    return speedLimit;
  }
}
