/*
 * Derives the temp location from the injected DataLocation, so a change to the data path setting
 * also moves the temp location.
 */
package com.jalvelio.agentservice.locations;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.service.locations.DataLocation;
import com.jalvelio.service.locations.TempLocation;
import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LegacyTempLocation implements TempLocation {

    private final DataLocation dataLocation;

    @Autowired
    public LegacyTempLocation(DataLocation dataLocation) {
        this.dataLocation = dataLocation;
    }

    @Override
    public Path resolvePath(SettingStore settingStore) {
        // Resolves the data directory for the given store and appends the BACKUP_DIR file name;
        // for example, a data directory of /x/data yields /x/data/ followed by that name.
        return dataLocation.resolvePath(settingStore).resolve(AppFile.BACKUP_DIR.getFilename());
    }

}
