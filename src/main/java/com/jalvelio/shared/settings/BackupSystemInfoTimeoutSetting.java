/*
 * Registers as a Spring component an integer setting under KEY defaulting to 5 * 60 * 1000 =
 * 300000 milliseconds, five minutes.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Timeout in milliseconds.
 */
@Component
public class BackupSystemInfoTimeoutSetting extends IntegerSetting {

    public static final String KEY = "backup.system.info.timeout";

    public BackupSystemInfoTimeoutSetting() {
        super(KEY, 5 * 60 * 1000);
    }
}
