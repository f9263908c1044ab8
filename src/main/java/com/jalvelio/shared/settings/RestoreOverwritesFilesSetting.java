/*
 * Registers as a Spring component a boolean setting stored under KEY, with false as its default,
 * so existing files are kept.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Whether a restore overwrites existing files.
 */
@Component
public class RestoreOverwritesFilesSetting extends BooleanSetting {

    public static final String KEY = "restore.overwrites.files";

    public RestoreOverwritesFilesSetting() {
        super(KEY, false);
    }
}
