/*
 * Registers as a Spring component a string setting under KEY defaulting to FINE.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class LogLevelSetting extends StringSetting {

    public static final String KEY = "log.level";

    public LogLevelSetting() {
        super(KEY, "FINE");
    }
}
