/*
 * Reads and writes "dr.disk.backup.path" and reports whether the profile fixes it. Every call goes
 * to the UiSettings passed in, and the bean keeps no state. The getter is named getString.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

/**
 * Where snapshot backups to disk are written.
 */
@Component
class SnapshotDiskBackupPathSettingImpl implements SnapshotDiskBackupPathSetting {
    private static final String KEY = "dr.disk.backup.path";

    @Override
    public boolean isProfiled(UiSettings settings) {
        return settings.isProfiled(KEY);
    }

    @Override
    public String getString(UiSettings settings) {
        return settings.getString(KEY);
    }

    @Override
    public void setValue(UiSettings settings, String value) {
        settings.setString(KEY, value);
    }
}
