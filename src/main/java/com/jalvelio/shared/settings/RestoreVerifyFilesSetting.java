/*
 * Registers as a Spring component a boolean setting stored under KEY, with false as its default,
 * so no verification runs.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Whether a restore verifies the restored files.
 */
@Component
public class RestoreVerifyFilesSetting extends BooleanSetting {

    public static final String KEY = "restore.verify.files";

    public RestoreVerifyFilesSetting() {
        super(KEY, false);
    }
}
