/*
 * Checks that a weekly Monday 09:15 slot, asked from Sunday 10:00, next falls on the following
 * Monday at 09:15.
 */
package com.jalvelio.agentframework.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

import com.jalvelio.util.type.HourMinute;
import org.junit.jupiter.api.Test;

/** When a weekly schedule next runs. */
class AdvancedScheduleInfoTest {

    @Test
    void nextScheduleFollowsTheGivenDate() {
        AdvancedScheduleInfo info = new AdvancedScheduleInfo();
        info.add(Calendar.MONDAY, new HourMinute(9, 15));
        // 2020-01-05 is a Sunday
        assertEquals(date(2020, 1, 6, 9, 15), info.getNextSchedule(date(2020, 1, 5, 10, 0)));
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        // Both the argument and the expected value are built in the system default zone, so they
        // are the same local wall-clock times.
        return Date.from(LocalDateTime.of(year, month, day, hour, minute).atZone(ZoneId.systemDefault()).toInstant());
    }
}
