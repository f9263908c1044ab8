/*
 * Registers as a Spring component a boolean setting stored under KEY, with true as its default, so
 * empty directories are created.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Whether a restore creates empty directories.
 */
@Component
public class RestoreEmptyDirectoriesSetting extends BooleanSetting {

    public static final String KEY = "restore.empty.directories";

    public RestoreEmptyDirectoriesSetting() {
        super(KEY, true);
    }
}
