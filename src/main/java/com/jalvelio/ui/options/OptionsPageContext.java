package com.jalvelio.ui.options;

import com.jalvelio.ui.schedule.UiScheduleTransaction;
import com.jalvelio.ui.settings.UiSettingsTransaction;

/**
 * The transactions one opening of the options dialog edits; OK commits them, Cancel drops them.
 */
public class OptionsPageContext {
    private final UiSettingsTransaction settings;
    private final UiScheduleTransaction schedule;

    OptionsPageContext(UiSettingsTransaction settings, UiScheduleTransaction schedule) {
        this.settings = settings;
        this.schedule = schedule;
    }

    public UiSettingsTransaction getSettings() {
        return settings;
    }

    public UiScheduleTransaction getSchedule() {
        return schedule;
    }
}
