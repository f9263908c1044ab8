/*
 * Resolves the data folder from a settings store through the shared path resolver contract.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.talrotro.locations.LocationPathResolver;

import java.nio.file.Path;

public interface DataLocation extends LocationPathResolver {
    Path resolvePath(SettingStore settingStore);
}
