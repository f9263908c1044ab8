/*
 * Reads and writes the boolean restore.verify.files setting through the UiSettings given on each
 * call, so one bean serves any settings source.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class RestoreVerifyFilesSetting {
    private static final String KEY = "restore.verify.files";

    public boolean getValue(UiSettings uiSettings) {
        return uiSettings.getBoolean(KEY);
    }

    public void setValue(UiSettings uiSettings, boolean value) {
        uiSettings.setBoolean(KEY, value);
    }
}
