/*
 * Resolves the folder that snapshots are imported from, for a settings store.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

public interface SnapshotImportLocation {
    Path resolvePath(SettingStore settingStore);
}
