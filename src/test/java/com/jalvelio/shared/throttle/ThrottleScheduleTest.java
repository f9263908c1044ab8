/*
 * Checks that a schedule holding a 100 KiB limit but no time slot exports as disabled. Once a
 * Monday 09:00–17:00 slot picks that limit, the schedule reports enabled, and an export–import
 * round trip through the mapper gives 100 * 1024 = 102400 at Monday 10:00.
 */
package com.jalvelio.shared.throttle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.mapper.throttle.ThrottleScheduleMapper;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The throttle page edits one schedule for the UI's whole run and saves it through the mapper each time. */
class ThrottleScheduleTest {
    /**
     * The id shared by the speed limit and the time slot that selects it.
     */
    private final SpeedLimitId limited = new SpeedLimitId(2);

    @Test
    void aLimitSetAfterAnUnlimitedSaveIsSavedEnabled() {
        ThrottleSchedule schedule = ThrottleSchedule.create(
                new SpeedLimits(new ArrayList<>(List.of(new SpeedLimit(limited, 100 * 1024)))), new TimeSlots(new ArrayList<>()));
        ThrottleScheduleMapper mapper = new ThrottleScheduleMapper();
        assertFalse(mapper.exportTransferModel(schedule).isEnabled(), "no slot selects the limit yet");

        // Replacing the slots on the same schedule object, the way the page keeps editing one
        // schedule.
        schedule.setTimeSlots(List.of(new TimeSlot(DayOfWeek.MONDAY, DayOfWeek.MONDAY, LocalTime.of(9, 0), LocalTime.of(17, 0), limited)));

        assertTrue(schedule.isEnabled());
        // Round trip: the export carries the new slot and limit, and the import rebuilds a
        // schedule from them.
        ThrottleSchedule saved = mapper.importTransferModel(mapper.exportTransferModel(schedule));
        assertEquals(100 * 1024, saved.getSpeed(DayOfWeek.MONDAY, LocalTime.of(10, 0)));
    }
}
