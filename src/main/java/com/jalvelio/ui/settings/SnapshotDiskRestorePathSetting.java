/*
 * Contract for the snapshot disk restore path: a profiled check, a string read and a write.
 */
package com.jalvelio.ui.settings;

public interface SnapshotDiskRestorePathSetting {
    boolean isProfiled(UiSettings uiSettings);

    String getValue(UiSettings uiSettings);

    void setValue(UiSettings uiSettings, String value);
}
