/*
 * Reads and writes the boolean dr.backup setting and reports whether the profile fixes it. When it
 * is profiled, reads through a transaction return the profile value whatever is written.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class SnapshotBackupEnabledSetting {
    private static final String KEY = "dr.backup";

    public boolean isProfiled(UiSettings uiSettings) {
        return uiSettings.isProfiled(KEY);
    }

    public boolean getValue(UiSettings uiSettings) {
        return uiSettings.getBoolean(KEY);
    }

    public void setValue(UiSettings uiSettings, boolean value) {
        uiSettings.setBoolean(KEY, value);
    }
}
