/*
 * Registers as a Spring component an enum setting under KEY that holds a BackupOnStartupMode and
 * defaults to DEFAULT.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;
import com.jalvelio.shared.backup.BackupOnStartupMode;

import org.springframework.stereotype.Component;

@Component
public class BackupOnStartupSetting extends EnumSetting<BackupOnStartupMode> {

    public static final String KEY = "backup.on.startup";

    public BackupOnStartupSetting() {
        super(KEY, BackupOnStartupMode.DEFAULT);
    }
}
