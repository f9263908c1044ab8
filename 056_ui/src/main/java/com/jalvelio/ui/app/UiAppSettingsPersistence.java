package com.jalvelio.ui.app;

import com.jalvelio.ui.ResourcePath;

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

    @Autowired
    public UiAppSettingsPersistence(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
    }
    
    /**
     * A missing, unreadable or incompatible file yields default settings instead of an error. A
     * file holding some other type still throws ClassCastException.
     */
    public UiAppSettings load() {
        UiAppSettings settings;
        try (FileInputStream in = new FileInputStream(resourcePath.getUiAppSettingsFile())) {
            try (ObjectInputStream oi = new ObjectInputStream(in)) {
                settings = (UiAppSettings) oi.readObject();
            }
        } catch (ClassNotFoundException | IOException e) {
            settings = new UiAppSettings();
        }
        // The log font is always cleared after loading, so it never carries over between runs.
        settings.setLogFont(null);
        return settings;
    }

    public void save(UiAppSettings settings) throws IOException {
        // Overwrites the file in place, and IOException propagates. A partly written file makes
        // the next load fall back to defaults.
        try (ObjectOutputStream oo = new ObjectOutputStream(new FileOutputStream(resourcePath.getUiAppSettingsFile()))) {
            oo.writeObject(settings);
        }
    }

}
