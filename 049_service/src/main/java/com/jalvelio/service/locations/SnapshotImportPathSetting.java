package com.jalvelio.service.locations;

import com.jalvelio.settings.StringSetting;

/**
 * Takes a fixed default value rather than a supplier, unlike the data and logs path settings.
 */
public abstract class SnapshotImportPathSetting extends StringSetting {
    public SnapshotImportPathSetting(final String key,
                                     final String defaultValue) {
        super(key, defaultValue);
    }
}
