/*
 * Resolves the backup history folder from a settings store; LOCATION_NAME holds the name
 * "history".
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.talrotro.locations.LocationPathResolver;

import java.nio.file.Path;

public interface BackupHistoryLocation extends LocationPathResolver {
    String LOCATION_NAME = "history";

    Path resolvePath(SettingStore settingStore);
}
