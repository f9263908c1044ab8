package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

/**
 * The logs folder. Its one bean is the {@link com.jalvelio.service.locations.LogsPathSetting} that
 * gives it key and default.
 */
public abstract class LogDirectorySetting extends StringSetting {

    protected LogDirectorySetting(String key, StringSetting.DefaultSupplier defaultSupplier) {
        super(key, defaultSupplier);
    }
}
