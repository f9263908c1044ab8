/*
 * Registers as a Spring component a boolean setting under KEY whose default is false.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupFullModeSetting extends BooleanSetting {

    public static final String KEY = "backup.full.mode";

    public BackupFullModeSetting() {
        super(KEY, false);
    }
}
