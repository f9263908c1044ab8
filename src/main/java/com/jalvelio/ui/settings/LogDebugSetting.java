/*
 * Reads the boolean jalvelio.log.debug setting from the given UiSettings.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class LogDebugSetting {
    public boolean getValue(UiSettings uiSettings) {
        return uiSettings.getBoolean("jalvelio.log.debug");
    }
}
