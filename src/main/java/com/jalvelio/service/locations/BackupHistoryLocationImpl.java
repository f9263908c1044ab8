package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The "history" folder inside the data location, so it follows a changed data path.
 */
@Component
class BackupHistoryLocationImpl implements BackupHistoryLocation {
    private final DataLocation dataLocation;

    @Autowired
    BackupHistoryLocationImpl(DataLocation dataLocation) {
        this.dataLocation = dataLocation;
    }

    @Override
    public Path resolvePath(SettingStore settingStore) {
        return dataLocation.resolvePath(settingStore).resolve(LOCATION_NAME);
    }
}
