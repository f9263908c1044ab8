/*
 * Checks DailySchedule.hasTriggersBetween for a midnight time at a window edge and for a 09:30
 * time in windows that run through the night.
 */
package com.jalvelio.service.schedule.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;

/** When the backup scheduler's daily schedule fires: the windows its ticks ask about. */
class DailyScheduleTest {

    @Test
    void aMidnightScheduleFiresInTheTickThatCrossesMidnight() {
        DailySchedule midnight = new DailyScheduleEditor(true, LocalTime.MIDNIGHT).build();
        // 23:59:58 to 00:00:03 the next day crosses midnight, so it fires; the following tick
        // 00:00:03 to 00:00:08 lies wholly after it and must not.
        assertTrue(midnight.hasTriggersBetween(at(14, 23, 59, 58), at(15, 0, 0, 3)));
        assertFalse(midnight.hasTriggersBetween(at(15, 0, 0, 3), at(15, 0, 0, 8)));
    }

    @Test
    void aWindowOverADayHoldsTheDailyTime() {
        DailySchedule morning = new DailyScheduleEditor(true, LocalTime.of(9, 30)).build();
        // 22:00 to 10:00 the next day holds 09:30; ending at 09:00 stops short of it.
        assertTrue(morning.hasTriggersBetween(at(14, 22, 0, 0), at(15, 10, 0, 0)));
        assertFalse(morning.hasTriggersBetween(at(14, 22, 0, 0), at(15, 9, 0, 0)));
    }

    private static LocalDateTime at(int day, int hour, int minute, int second) {
        return LocalDateTime.of(2026, 12, day, hour, minute, second);
    }
}
