/*
 * Registers as a Spring component a boolean setting under KEY whose default is false.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class LogDeletionEnabledSetting extends BooleanSetting {

    public static final String KEY = "log.deleteold";

    public LogDeletionEnabledSetting() {
        super(KEY, false);
    }
}
