/*
 * Reads and writes the boolean server.settings.changeable setting. Writes go directly to whichever
 * UiSettings is passed, live or transactional.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class EditStoragePlatformSetting {
    private static final String KEY = "server.settings.changeable";

    public boolean getValue(UiSettings uiSettings) {
        return uiSettings.getBoolean(KEY);
    }

    public void setValue(UiSettings uiSettings, boolean value) {
        uiSettings.setBoolean(KEY, value);
    }
}
