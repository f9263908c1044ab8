package com.jalvelio.service.locations;

import com.jalvelio.settings.StringSetting;

/**
 * Subclasses supply the key and a default supplier for the data path string.
 */
public abstract class DataPathSetting extends StringSetting {
    public DataPathSetting(final String key,
                           final StringSetting.DefaultSupplier defaultSupplier) {
        super(key, defaultSupplier);
    }
}
