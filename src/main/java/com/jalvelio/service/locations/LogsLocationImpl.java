/*
 * Reads and writes the logs folder location through the injected LogsPathSetting. resolvePath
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
class LogsLocationImpl implements LogsLocationIO {

    private final LogsPathSetting logsPathSetting;

    @Autowired
    public LogsLocationImpl(LogsPathSetting logsPathSetting) {
        this.logsPathSetting = logsPathSetting;
    }

    @Override
    public Path resolvePath(SettingStore settingStore) {
        return Paths.get(logsPathSetting.getValue(settingStore));
    }

    @Override
    public void setLocation(SettingStore settingStore, Path path) {
        logsPathSetting.setValue(settingStore, path.toString());
    }
}
