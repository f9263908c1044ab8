package com.jalvelio.agentservice.logging;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the log level from the legacy string setting, falling back to FINE when the value is missing or unknown.
 */
@Component
public class LegacyLogLevelSetting implements LogLevelSetting {

    private final StringSetting setting;

    @Autowired
    protected LegacyLogLevelSetting(final com.jalvelio.shared.settings.LogLevelSetting setting) {

        this.setting = setting;
    }

    @Override
    public LogLevel getValue(final SettingStore accountSettings) {

        try {
            // Upper-casing makes the match case-insensitive; a null value or an unknown name
            // throws and falls through to FINE.
            return LogLevel.valueOf(setting.getValue(accountSettings).toUpperCase());
        } catch (final Exception e) {
            return LogLevel.FINE;
        }
    }
}
