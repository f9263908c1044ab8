/*
 * Turns the stored string of the injected SnapshotImportPathSetting into a Path for each settings
 * store. Unlike the data and logs locations, it offers no way to change the location, so the path
 * can only be read here.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SnapshotImportLocationImpl implements SnapshotImportLocation {
    private final SnapshotImportPathSetting snapshotImportPathSetting;

    @Autowired
    public SnapshotImportLocationImpl(final SnapshotImportPathSetting snapshotImportPathSetting) {
        this.snapshotImportPathSetting = snapshotImportPathSetting;
    }

    @Override
    public Path resolvePath(final SettingStore settingStore) {
        return Paths.get(snapshotImportPathSetting.getValue(settingStore));
    }
}
