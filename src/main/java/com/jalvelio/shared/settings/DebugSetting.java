/*
 * Registers as a Spring component a boolean setting under KEY defaulting to false.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DebugSetting extends BooleanSetting {

    public static final String KEY = "jalvelio.log.debug";

    public DebugSetting() {
        super(KEY, false);
    }
}
