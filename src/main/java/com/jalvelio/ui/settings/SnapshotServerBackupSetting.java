/*
 * Gets and sets one boolean under its key in the UiSettings passed to each call; isProfiled tells
 * whether the profile fixes it.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class SnapshotServerBackupSetting {
    private static final String KEY = "dr.server.backup";

    public boolean isProfiled(UiSettings uiSettings) {
        return uiSettings.isProfiled(KEY);
    }

    public boolean getValue(UiSettings uiSettings) {
        return uiSettings.getBoolean(KEY);
    }

    /**
     * Writes without checking isProfiled; the caller decides.
     */
    public void setValue(UiSettings uiSettings, boolean value) {
        uiSettings.setBoolean(KEY, value);
    }
}
