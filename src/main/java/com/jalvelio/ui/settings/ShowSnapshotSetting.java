/*
 * Reads the boolean dr.disk.restore.show setting, which is the same key
 * SnapshotDiskRestoreShowSetting reads and writes.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class ShowSnapshotSetting {
    private static final String KEY = "dr.disk.restore.show";

    public boolean getValue(UiSettings uiSettings) {
        return uiSettings.getBoolean(KEY);
    }
}
