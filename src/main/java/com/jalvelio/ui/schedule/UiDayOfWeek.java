package com.jalvelio.ui.schedule;

import com.jalvelio.ui.UiText;

import java.time.DayOfWeek;
import java.util.Locale;

/**
 * The shown names of the days of the week.
 */
public final class UiDayOfWeek {

    private UiDayOfWeek() {
    }

    /**
     * Looked up as "ui.schedule.day." and the day in lower case, e.g. "ui.schedule.day.monday".
     */
    public static UiText getDayOfWeekText(DayOfWeek day) {
        return UiText.resource("ui.schedule.day." + day.name().toLowerCase(Locale.ENGLISH));
    }
}
