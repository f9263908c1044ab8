package com.jalvelio.disk.win32;

import com.jalvelio.settings.SettingStore;

/**
 * Builds the volume filter that the settings call for.
 */
public interface VolumeFilterService {
    VolumeFilter create(SettingStore settingStore);
}
