package com.jalvelio.shared.settings;

import com.jalvelio.settings.LongSetting;

import org.springframework.stereotype.Component;

/**
 * System time of the last backup in milliseconds, -1 when none.
 */
@Component
public class BackupLastCreatedSetting extends LongSetting {

    public static final String KEY = "backup.last.created";

    public BackupLastCreatedSetting() {
        super(KEY, -1L);
    }
}
