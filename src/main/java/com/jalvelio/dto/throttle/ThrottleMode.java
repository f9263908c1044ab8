/*
 * How throttling is chosen: OVERRIDE, PROFILED or TIMETABLE.
 */
package com.jalvelio.dto.throttle;

public enum ThrottleMode {
    OVERRIDE, PROFILED, TIMETABLE
}
