/*
 * Reads the boolean connection.tx.limit.on setting, and tells whether the profile fixes it,
 * through the UiSettings passed in.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class ConnectionTransferLimitEnabledSetting {
    private static final String KEY = "connection.tx.limit.on";

    public boolean isProfiled(UiSettings uiSettings) {
        return uiSettings.isProfiled(KEY);
    }

    public boolean getValue(UiSettings uiSettings) {
        return uiSettings.getBoolean(KEY);
    }
}
