package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

/**
 * The folder a restore to another location goes to by default.
 */
@Component
class RestoreDefaultPathSettingImpl implements RestoreDefaultPathSetting {
    private static final String KEY = "restore.default.path";

    @Override
    public String getValue(UiSettings settings) {
        return settings.getString(KEY);
    }

    @Override
    public void setValue(UiSettings settings, String value) {
        settings.setString(KEY, value);
    }
}
