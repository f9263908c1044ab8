package com.jalvelio.ui.app;

import java.io.File;

/**
 * Picks the file that holds the UI's persisted window settings: the settings file of the given
 * locations.
 */
public class UiPersistenceNodeResolver {

    public File resolve(UiAppLocations locations) {
        return locations.getUiSettingsFile();
    }
}
