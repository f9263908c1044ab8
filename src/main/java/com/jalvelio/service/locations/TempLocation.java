/*
 * Resolves the folder for temporary files from a settings store.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

public interface TempLocation {
    Path resolvePath(SettingStore settingStore);
}
