/*
 * Spring component for an integer setting stored under runner.message.level, whose default is 0.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class SystemTrayMessageLevelSetting extends IntegerSetting {

    public static final String KEY = "runner.message.level";

    public SystemTrayMessageLevelSetting() {
        super(KEY, 0);
    }
}
