/*
 * Reads the "db.dir" value, and whether the profile fixes it, from the UiSettings passed to each
 * call, and keeps no state of its own.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

/**
 * The service's data folder.
 */
@Component
class DataDirectorySettingImpl implements DataDirectorySetting {
    private static final String KEY = "db.dir";

    @Override
    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(KEY);
    }

    @Override
    public String getValue(UiSettings settings) {
        return settings.getString(KEY);
    }
}
