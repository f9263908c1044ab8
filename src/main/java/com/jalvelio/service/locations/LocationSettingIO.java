package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.talrotro.locations.LocationPathResolver;

import java.nio.file.Path;

/**
 * A location whose folder is kept in a setting, and can be moved by changing it.
 */
public interface LocationSettingIO extends LocationPathResolver {

    /** Changes the setting in the store; the caller saves the store. */
    void setLocation(SettingStore settingStore, Path path);
}
