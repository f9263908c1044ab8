/*
 * An abstract data folder setting. It passes its key and default supplier unchanged to
 * DataDirectorySetting, and concrete subclasses supply the actual values.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.settings.DataDirectorySetting;

public abstract class DataPathSetting extends DataDirectorySetting {
    public DataPathSetting(final String key,
                           final StringSetting.DefaultSupplier defaultSupplier) {
        super(key, defaultSupplier);
    }
}
