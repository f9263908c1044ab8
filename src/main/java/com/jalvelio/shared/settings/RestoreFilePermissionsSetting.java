/*
 * Registers as a Spring component a boolean setting stored under KEY, with true as its default, so
 * permissions are applied.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Whether a restore applies the files' permissions.
 */
@Component
public class RestoreFilePermissionsSetting extends BooleanSetting {

    public static final String KEY = "restore.file.permissions";

    public RestoreFilePermissionsSetting() {
        super(KEY, true);
    }
}
