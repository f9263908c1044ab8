package com.talrotro.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

/**
 * A location whose path depends on the settings, such as the data or logs directory.
 */
@FunctionalInterface
public interface LocationPathResolver {

    Path resolvePath(SettingStore settingStore);
}
