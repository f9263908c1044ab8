/*
 * Spring component for a long setting stored under systemtray.failed.backup.id, whose default is
 * 0.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.LongSetting;

import org.springframework.stereotype.Component;

@Component
public class SystemTrayFailedBackupIdSetting extends LongSetting {

    public static final String KEY = "systemtray.failed.backup.id";

    public SystemTrayFailedBackupIdSetting() {
        super(KEY, 0L);
    }
}
