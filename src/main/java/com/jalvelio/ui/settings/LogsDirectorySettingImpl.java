/*
 * Reads the "log.dir" value, and whether the profile fixes it, from the UiSettings passed to each
 * call, and keeps no state of its own.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

/**
 * The service's log folder.
 */
@Component
class LogsDirectorySettingImpl implements LogsDirectorySetting {
    private static final String KEY = "log.dir";

    @Override
    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(KEY);
    }

    @Override
    public String getValue(UiSettings settings) {
        return settings.getString(KEY);
    }
}
