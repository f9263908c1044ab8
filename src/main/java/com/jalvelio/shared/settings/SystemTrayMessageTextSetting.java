/*
 * Spring component for a string setting stored under runner.message.text, whose default is the
 * empty string.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class SystemTrayMessageTextSetting extends StringSetting {

    public static final String KEY = "runner.message.text";

    public SystemTrayMessageTextSetting() {
        super(KEY, "");
    }
}
