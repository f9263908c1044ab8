/*
 * Contract for the snapshot disk backup path: a profiled check, a string read and a write.
 */
package com.jalvelio.ui.settings;

public interface SnapshotDiskBackupPathSetting {
    boolean isProfiled(UiSettings uiSettings);

    String getString(UiSettings uiSettings);

    void setValue(UiSettings uiSettings, String value);
}
