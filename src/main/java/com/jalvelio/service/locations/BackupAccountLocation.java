package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;
import java.util.UUID;

/**
 * Resolves the backup history folder of one account from the given settings store.
 */
public interface BackupAccountLocation {
    Path resolvePath(SettingStore settingStore, UUID accountId);
}
