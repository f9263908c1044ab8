/*
 * Registers as a Spring component a string setting under KEY whose default is the text auto.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupExtraModeSetting extends StringSetting {

    public static final String KEY = "backup.extra.mode";

    public BackupExtraModeSetting() {
        super(KEY, "auto");
    }
}
