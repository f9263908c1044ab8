package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Security level of the UI: 0 none, 1 password on change, 2 locked.
 */
@Component
public class PasswordSetting extends IntegerSetting {

    public static final String KEY = "security.last_level";

    public PasswordSetting() {
        super(KEY, 0);
    }
}
