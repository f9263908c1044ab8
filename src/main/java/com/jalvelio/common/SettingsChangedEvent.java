package com.jalvelio.common;

import com.jalvelio.settings.SettingStore;

/**
 * Posted on the event bus after the user settings were saved.
 */
public final class SettingsChangedEvent {

    private final SettingStore newSettings;

    public SettingsChangedEvent(SettingStore newSettings) {
        this.newSettings = newSettings;
    }

    public SettingStore getNewSettings() {
        return newSettings;
    }
}
