/*
 * Reads the boolean setting backup.warn.when.empty from whichever UiSettings the caller passes,
 * live or transactional.
 */
package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

@Component
public class BackupWarnWhenEmptySetting {
    private static final String KEY = "backup.warn.when.empty";

    public boolean getValue(UiSettings uiSettings) {
        return uiSettings.getBoolean(KEY);
    }
}
