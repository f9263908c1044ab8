/*
 * Registers as a Spring component a string setting stored under KEY, with the empty string as its
 * default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class BackupExclusionFiltersSpecSetting extends StringSetting {

    public static final String KEY = "backup.exclusion.filters.spec";

    public BackupExclusionFiltersSpecSetting() {
        super(KEY, "");
    }
}
