package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

/**
 * Resolves the data directory path from the given settings store.
 */
public interface DataLocation {
    Path resolvePath(SettingStore settingStore);
}
