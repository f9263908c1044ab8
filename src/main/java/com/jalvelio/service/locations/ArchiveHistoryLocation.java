package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.talrotro.locations.LocationPathResolver;

import java.nio.file.Path;

import org.springframework.stereotype.Component;

/**
 * The folder of the archive history, inside the data location like the backup history.
 */
public interface ArchiveHistoryLocation extends LocationPathResolver {
    String LOCATION_NAME = "archives";

    /**
     * Follows a changed data path.
     */
    @Component
    class Impl implements ArchiveHistoryLocation {
        private final DataLocation dataLocation;

        Impl(DataLocation dataLocation) {
            this.dataLocation = dataLocation;
        }

        @Override
        public Path resolvePath(SettingStore settingStore) {
            return dataLocation.resolvePath(settingStore).resolve(LOCATION_NAME);
        }
    }
}
