package com.jalvelio.ui.settings;

import com.jalvelio.util.type.HourMinute;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * The time of day of the daily backup; the value counts only where the profile fixes it.
 */
@Component
public class SchedulerTimeSetting {
    private static final String KEY = "scheduler.time";

    /** The profile's value, or empty when the profile leaves the setting to the user or sets no time. */
    public Optional<HourMinute> getProfiledValue(UiSettings uiSettings) {
        return uiSettings.isProfiled(KEY) ? Optional.ofNullable(HourMinute.valueOf(uiSettings.getString(KEY))) : Optional.empty();
    }
}
