package com.jalvelio.service.schedule;

import com.jalvelio.service.schedule.model.ScheduleModel;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

/**
 * Questions about the backup schedule.
 */
public final class ScheduleServiceUtils {

    private ScheduleServiceUtils() {
    }

    /**
     * Whether the schedule triggers again between the given time and the end of that day, in the
     * system time zone.
     */
    public static boolean hasMoreScheduledForToday(Instant now, ScheduleModel scheduleModel) {
        LocalDateTime start = LocalDateTime.ofInstant(now, ZoneId.systemDefault());
        LocalDateTime endOfDay = start.toLocalDate().atTime(LocalTime.MAX);
        return scheduleModel.hasTriggersBetween(start, endOfDay);
    }
}
