/*
 * Spring component for a string setting stored under backup.symlink.warning.exclusions, whose
 * default is the empty string.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class SymlinkWarningExclusionsSetting extends StringSetting {

    public static final String KEY = "backup.symlink.warning.exclusions";

    public SymlinkWarningExclusionsSetting() {
        super(KEY, "");
    }
}
