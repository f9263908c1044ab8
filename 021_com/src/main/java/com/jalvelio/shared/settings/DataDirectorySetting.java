package com.jalvelio.shared.settings;

import com.jalvelio.service.locations.DataPathSetting;
import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * The data folder, as the {@link DataPathSetting} holds it.
 */
@Component
public class DataDirectorySetting extends StringSetting {

    /**
     * Takes the key and the default of the {@link DataPathSetting} bean, so both read the same stored
     * value.
     */
    public DataDirectorySetting(DataPathSetting setting) {
        super(setting.getKey(), setting::getDefault);
    }
}
