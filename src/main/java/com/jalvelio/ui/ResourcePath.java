/*
 * Spring component that resolves the UI's file locations. The log and data directories come from
 * directory settings evaluated against the current UI settings. The settings file and the web
 * server address path come from the application locations.
 */
package com.jalvelio.ui;

import com.jalvelio.ui.app.UiAppLocations;
import com.jalvelio.ui.settings.DataDirectorySetting;
import com.jalvelio.ui.settings.LogsDirectorySetting;
import com.jalvelio.ui.settings.UiSettings;

import java.io.File;
import java.nio.file.Path;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResourcePath {

    private final UiAppLocations locations;

    /**
     * An ObjectFactory, so the settings object is fetched from the context on every directory
     * lookup instead of being fixed at construction.
     */
    private final ObjectFactory<UiSettings> settings;
    private final DataDirectorySetting dataDirectorySetting;
    private final LogsDirectorySetting logsDirectorySetting;


    @Autowired
    public ResourcePath(UiAppLocations locations, ObjectFactory<UiSettings> settings, DataDirectorySetting dataDirectorySetting, LogsDirectorySetting logsDirectorySetting) {
        this.locations = locations;
        this.settings = settings;
        this.dataDirectorySetting = dataDirectorySetting;
        this.logsDirectorySetting = logsDirectorySetting;
    }

    public File getLogDir() {
        // Wraps the configured path string as it is; nothing is created or checked on disk.
        return new File(logsDirectorySetting.getValue(settings.getObject()));
    }

    public File getDataDir() {
        return new File(dataDirectorySetting.getValue(settings.getObject()));
    }

    public File getUiAppSettingsFile() {
        return locations.getUiSettingsFile();
    }

    /**
     * The web server address file is webserver.json in the config directory, where the service writes
     * it (and the GUI policy grants reading it). UiConfig passes this method to WebServerAddressPersistence.
     */
    public Path getWebServerAddressPath() {
        return locations.getConfigDir().toPath().resolve("webserver.json");
    }

}
