package com.jalvelio.agentframework.schedule;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Calendar;

import com.jalvelio.util.type.HourMinute;
import org.junit.jupiter.api.Test;

/** A backup set's schedule as it is read from its stored text. */
class ScheduleTest {

    @Test
    void parsedAdvancedScheduleReplacesTheDefault() {
        Schedule schedule = new Schedule();
        schedule.parse(Schedule.ADVANCED, "monday=09:15");
        assertArrayEquals(new HourMinute[] {new HourMinute(9, 15)},
                schedule.getAdvancedSchedule().getSchedule(Calendar.MONDAY));
    }
}
