/*
 * Registers as a Spring component a boolean setting stored under KEY, with true as its default
 * value.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DefaultIncludeLocalFilesSetting extends BooleanSetting {

    public static final String KEY = "backupset.default.include.local.files";

    public DefaultIncludeLocalFilesSetting() {
        super(KEY, true);
    }
}
