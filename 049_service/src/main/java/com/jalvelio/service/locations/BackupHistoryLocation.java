package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

/**
 * Resolves the backup history path from the settings; LOCATION_NAME holds the fixed name
 * "history".
 */
public interface BackupHistoryLocation {
    String LOCATION_NAME = "history";

    Path resolvePath(SettingStore settingStore);
}
