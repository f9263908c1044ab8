package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Whether a backup with nothing selected warns instead of running.
 */
@Component
public class BackupWarnWhenEmptySetting extends BooleanSetting {

    public static final String KEY = "backup.warn.when.empty";

    public BackupWarnWhenEmptySetting() {
        super(KEY, true);
    }
}
