/*
 * Reads and writes the data folder location through the injected DataPathSetting. resolvePath
 * turns the stored string into a Path, and setLocation stores the path's string form, so both
 * methods go through the same setting for a given store.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class DataLocationImpl implements DataLocationIO {

    private final DataPathSetting dataPathSetting;

    @Autowired
    public DataLocationImpl(DataPathSetting dataPathSetting) {
        this.dataPathSetting = dataPathSetting;
    }

    @Override
    public Path resolvePath(SettingStore settingStore) {
        return Paths.get(dataPathSetting.getValue(settingStore));
    }

    @Override
    public void setLocation(SettingStore settingStore, Path path) {
        dataPathSetting.setValue(settingStore, path.toString());
    }
}
