/*
 * Spring component for a boolean setting stored under systemtray.backup.failed, whose default is
 * false.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class SystemTrayBackupFailedSetting extends BooleanSetting {

    public static final String KEY = "systemtray.backup.failed";

    public SystemTrayBackupFailedSetting() {
        super(KEY, false);
    }
}
