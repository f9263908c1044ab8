/*
 * An abstract logs folder setting. It passes its key and default supplier unchanged to
 * LogDirectorySetting, and concrete subclasses supply the actual values.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.settings.LogDirectorySetting;

public abstract class LogsPathSetting extends LogDirectorySetting {
    public LogsPathSetting(final String key,
                           final StringSetting.DefaultSupplier defaultSupplier) {
        super(key, defaultSupplier);
    }
}
