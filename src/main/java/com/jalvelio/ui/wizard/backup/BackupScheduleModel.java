/*
 * Turns the wizard's UiSchedule into display lines. It holds the schedule for the editor page and
 * formats the schedule's current model for the summary.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.schedule.UiSchedule;
import com.jalvelio.ui.schedule.UiScheduleModel;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The backup schedule the wizard shows, read from the wizard's schedule transaction.
 */
public class BackupScheduleModel {
    private final UiSchedule schedule;

    public BackupScheduleModel(UiSchedule schedule) {
        this.schedule = schedule;
    }

    public UiSchedule getSchedule() {
        return schedule;
    }

    /** One line per scheduled time: the daily time, or each day's advanced times. */
    public List<UiText> getSchedules() {
        UiScheduleModel model = schedule.getModel();
        List<UiText> result = new ArrayList<>();
        // Advanced times win over the daily time. When neither is enabled, the list is empty.
        if (model.isAdvancedEnabled()) {
            for (Map.Entry<DayOfWeek, List<LocalTime>> day : model.getAdvancedTimes().entrySet()) {
                // The day name follows the default locale. In English, MONDAY with 08:00 and 20:30
                // gives "Monday 08:00" and "Monday 20:30", in the map's day order.
                String dayName = day.getKey().getDisplayName(TextStyle.FULL, Locale.getDefault());
                for (LocalTime time : day.getValue()) {
                    result.add(UiText.literal(dayName + " " + time));
                }
            }
        } else if (model.isDailyEnabled()) {
            result.add(UiText.resource("ui.wizard.backup.schedule.daily", model.getDailyTime().toString()));
        }
        return result;
    }
}
