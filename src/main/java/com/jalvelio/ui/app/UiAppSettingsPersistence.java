/*
 * Reads and writes UiAppSettings as one Java-serialized object. The Spring constructor sets only a
 * ResourcePath, and the other constructor sets only UiAppLocations for use before the context
 * exists. The no-argument load and the save method use the ResourcePath file when one is set;
 * load(resolver) resolves the file from the locations.
 */
package com.jalvelio.ui.app;

import com.jalvelio.ui.ResourcePath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UiAppSettingsPersistence {

    private final ResourcePath resourcePath;
    private final UiAppLocations locations;

    @Autowired
    public UiAppSettingsPersistence(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
        this.locations = null;
    }

    /**
     * Used before the Spring context exists; the file then comes from the resolver passed to load.
     */
    public UiAppSettingsPersistence(UiAppLocations locations) {
        this.resourcePath = null;
        this.locations = locations;
    }

    public UiAppSettings load(UiPersistenceNodeResolver resolver) {
        return load(resolver.resolve(locations));
    }
    
    public UiAppSettings load() {
        return load(resourcePath.getUiAppSettingsFile());
    }

    private UiAppSettings load(File file) {
        UiAppSettings settings;
        // Any IOException or ClassNotFoundException, such as a missing or unreadable file, is
        // caught, and a new default UiAppSettings is used in its place.
        try (FileInputStream in = new FileInputStream(file)) {
            try (ObjectInputStream oi = new ObjectInputStream(in)) {
                settings = (UiAppSettings) oi.readObject();
            }
        } catch (ClassNotFoundException | IOException e) {
            settings = new UiAppSettings();
        }
        // The log font is cleared after every load, whether the settings were read from the file
        // or are the defaults.
        settings.setLogFont(null);
        return settings;
    }

    public void save(UiAppSettings settings) throws IOException {
        // Uses the ResourcePath file when that field is set and the locations file otherwise; the
        // stream is closed whether or not the write succeeds, and an IOException reaches the
        // caller.
        try (ObjectOutputStream oo = new ObjectOutputStream(new FileOutputStream(resourcePath != null ? resourcePath.getUiAppSettingsFile() : locations.getUiSettingsFile()))) {
            oo.writeObject(settings);
        }
    }

}
