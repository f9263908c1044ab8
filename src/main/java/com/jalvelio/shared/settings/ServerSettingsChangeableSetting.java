package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Whether the storage platform's address may be edited.
 */
@Component
public class ServerSettingsChangeableSetting extends BooleanSetting {

    public static final String KEY = "server.settings.changeable";

    public ServerSettingsChangeableSetting() {
        super(KEY, false);
    }
}
