/*
 * Reads and writes the boolean dr.disk.restore.show setting and reports whether the profile fixes
 * it. When it is profiled, reads through a transaction return the profile value whatever has been
 * written.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class SnapshotDiskRestoreShowSetting {
    private static final String KEY = "dr.disk.restore.show";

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
