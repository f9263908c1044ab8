package com.jalvelio.ui.settings;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Whether scheduled backups run; the value counts only where the profile fixes it.
 */
@Component
public class SchedulerActiveSetting {
    private static final String KEY = "scheduler.active";

    /** The profile's value, or empty when the profile leaves the setting to the user. */
    public Optional<Boolean> getProfiledValue(UiSettings uiSettings) {
        return uiSettings.isProfiled(KEY) ? Optional.of(uiSettings.getBoolean(KEY)) : Optional.empty();
    }
}
