package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

/**
 * The folder snapshot backups are imported from. Its one bean is the
 * {@link com.jalvelio.service.locations.SnapshotImportPathSetting} that gives it key and default.
 */
public abstract class SnapshotImportPathSetting extends StringSetting {

    protected SnapshotImportPathSetting(String key, String defaultValue) {
        super(key, defaultValue);
    }
}
