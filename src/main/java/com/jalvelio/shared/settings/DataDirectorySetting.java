package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

/**
 * The data folder. Its one bean is the {@link com.jalvelio.service.locations.DataPathSetting} that
 * gives it key and default.
 */
public abstract class DataDirectorySetting extends StringSetting {

    protected DataDirectorySetting(String key, StringSetting.DefaultSupplier defaultSupplier) {
        super(key, defaultSupplier);
    }
}
