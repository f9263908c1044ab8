/*
 * Loads tray.properties from a given directory and exposes its tray application file name; load is
 * the only way to build an instance.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Properties;

/**
 * Represents the properties in a tray.properties file.
 */
public class TrayPropertiesModel {

    static final String TRAY_PROPERTIES_FILENAME = "tray.properties";
    private static final String TRAY_APPLICATION_FILENAME_KEY = "tray.application.filename";

    private final Properties properties;

    private TrayPropertiesModel(Properties properties) {
        this.properties = properties;
    }

    /** @return the tray application file name, if set */
    public Optional<String> getApplicationFilename() {
        // An absent key gives an empty Optional rather than null.
        return Optional.ofNullable(this.properties.getProperty(TRAY_APPLICATION_FILENAME_KEY));
    }

    /**
     * A missing or unreadable file is logged, not thrown, and yields empty Properties, so
     * getApplicationFilename then returns an empty Optional.
     */
    public static TrayPropertiesModel load(Logger logger, File parentDir) {
        Properties properties = new Properties();
        File trayPropertiesFile = new File(parentDir, TRAY_PROPERTIES_FILENAME);
        try (BufferedReader reader = Files.newBufferedReader(trayPropertiesFile.toPath())) {
            properties.load(reader);
        } catch (IOException ex) {
            logger.error("Could not load " + trayPropertiesFile, ex);
        }
        return new TrayPropertiesModel(properties);
    }
}
