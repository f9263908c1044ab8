/*
 * Builds an enabled weekly schedule with one Monday time, 09:15, and checks hasTriggersBetween on
 * windows within a day, across several days and on a day with no times, plus getNextTrigger from
 * the day before. A disabled schedule with the same times gives no trigger either way.
 */
package com.jalvelio.service.schedule.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** When the backup scheduler's weekly schedule fires: the windows it is asked about. */
class AdvancedScheduleTest {
    // 2026-12-14 is a Monday
    private final AdvancedSchedule mondayMorning =
            new AdvancedScheduleEditor(true, Map.of(DayOfWeek.MONDAY, List.of(LocalTime.of(9, 15)))).build();

    @Test
    void firesOnlyInsideTheWindowOnItsDay() {
        // 09:00 to 09:30 on the Monday holds 09:15.
        assertTrue(mondayMorning.hasTriggersBetween(at(14, 9, 0), at(14, 9, 30)));
        assertTrue(mondayMorning.hasTriggersBetween(at(14, 9, 15), at(14, 9, 16)), "the start is inclusive");
        // From 09:16 the single time is already past, so this window holds nothing.
        assertFalse(mondayMorning.hasTriggersBetween(at(14, 9, 16), at(14, 10, 0)));
        assertFalse(mondayMorning.hasTriggersBetween(at(15, 9, 0), at(15, 9, 30)), "Tuesday has no time");
    }

    @Test
    void aWindowOverSeveralDaysFindsTheDayBetween() {
        // Sunday 22:00 to Tuesday 08:00 spans all of Monday and so 09:15; Tuesday 22:00 to
        // Thursday 08:00 contains no Monday.
        assertTrue(mondayMorning.hasTriggersBetween(at(13, 22, 0), at(15, 8, 0)));
        assertFalse(mondayMorning.hasTriggersBetween(at(15, 22, 0), at(17, 8, 0)));
    }

    @Test
    void nextTriggerIsTheComingMondayMorning() {
        // Sunday 10:00 turned into an instant through the system default zone; the expected
        // trigger is Monday 09:15 converted the same way.
        Instant sunday = at(13, 10, 0).atZone(ZoneId.systemDefault()).toInstant();
        assertEquals(Optional.of(at(14, 9, 15).atZone(ZoneId.systemDefault()).toInstant()), mondayMorning.getNextTrigger(sunday));
    }

    @Test
    void aDisabledScheduleNeverFires() {
        AdvancedSchedule off = new AdvancedScheduleEditor(false, Map.of(DayOfWeek.MONDAY, List.of(LocalTime.of(9, 15)))).build();
        assertFalse(off.hasTriggersBetween(at(14, 9, 0), at(14, 9, 30)));
        // With the schedule disabled, getNextTrigger from the current instant is empty.
        assertEquals(Optional.empty(), off.getNextTrigger(Instant.now()));
    }

    /**
     * Local date-time in the month the tests use; the day number picks the weekday.
     */
    private static LocalDateTime at(int day, int hour, int minute) {
        return LocalDateTime.of(2026, 12, day, hour, minute);
    }
}
