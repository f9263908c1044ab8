package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.io.IOException;

/**
 * The settings store that holds the location settings, and saving it once they have changed.
 */
public interface LocationSettingsService {

    SettingStore getSettingStore();

    void saveSettingsStore() throws IOException;
}
