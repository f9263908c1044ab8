package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

/**
 * Resolves the logs directory path from the given settings store.
 */
public interface LogsLocation {
    Path resolvePath(SettingStore settingStore);
}
