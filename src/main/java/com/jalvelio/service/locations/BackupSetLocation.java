package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

/**
 * Resolves the backup set file (backupset.xml) for the given settings store.
 */
public interface BackupSetLocation {
    Path resolvePath(SettingStore settingStore);
}
