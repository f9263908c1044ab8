package com.jalvelio.service.locations;

import com.jalvelio.settings.StringSetting;

/**
 * Subclasses supply the key and a default supplier for the logs path string.
 */
public abstract class LogsPathSetting extends StringSetting {
    public LogsPathSetting(final String key,
                           final StringSetting.DefaultSupplier defaultSupplier) {
        super(key, defaultSupplier);
    }
}
