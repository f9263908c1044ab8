/*
 * Reads the integer connection.tx.limit setting, and tells whether the profile fixes it, through
 * the given UiSettings.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class ConnectionTransferLimitSetting {
    private static final String KEY = "connection.tx.limit";

    public boolean isProfiled(UiSettings uiSettings) {
        return uiSettings.isProfiled(KEY);
    }

    public int getValue(UiSettings uiSettings) {
        return uiSettings.getInteger(KEY);
    }
}
