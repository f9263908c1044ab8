/*
 * Reads and writes "dr.disk.restore.path" and reports whether the profile fixes it. Every call
 * goes to the UiSettings passed in, and the bean keeps no state between calls.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

/**
 * Where snapshots to recover from are looked for.
 */
@Component
class SnapshotDiskRestorePathSettingImpl implements SnapshotDiskRestorePathSetting {
    private static final String KEY = "dr.disk.restore.path";

    @Override
    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(KEY);
    }

    @Override
    public String getValue(UiSettings settings) {
        return settings.getString(KEY);
    }

    @Override
    public void setValue(UiSettings settings, String value) {
        settings.setString(KEY, value);
    }
}
