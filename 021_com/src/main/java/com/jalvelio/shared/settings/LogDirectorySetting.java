package com.jalvelio.shared.settings;

import com.jalvelio.service.locations.LogsPathSetting;
import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * The logs folder, as the {@link LogsPathSetting} holds it.
 */
@Component
public class LogDirectorySetting extends StringSetting {

    /**
     * Takes the key and the default of the {@link LogsPathSetting} bean, so both read the same stored
     * value.
     */
    public LogDirectorySetting(LogsPathSetting setting) {
        super(setting.getKey(), setting::getDefault);
    }
}
