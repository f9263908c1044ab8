/*
 * Registers as a Spring component a string setting stored under KEY whose default is the empty
 * string.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class AlwaysProcessPathsSetting extends StringSetting {

    public static final String KEY = "backup.always.process.paths";

    public AlwaysProcessPathsSetting() {
        super(KEY, "");
    }
}
