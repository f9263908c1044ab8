package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * The folder snapshot backups are imported from, as the
 * {@link com.jalvelio.service.locations.SnapshotImportPathSetting} holds it.
 */
@Component
public class SnapshotImportPathSetting extends StringSetting {

    /**
     * Takes the key and the default of that bean, so both read the same stored value.
     */
    public SnapshotImportPathSetting(com.jalvelio.service.locations.SnapshotImportPathSetting setting) {
        super(setting.getKey(), setting::getDefault);
    }
}
