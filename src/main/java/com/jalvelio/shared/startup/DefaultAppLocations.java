package com.jalvelio.shared.startup;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The updater's {@link com.jalvelio.backup5.updater.DefaultAppLocations}: the folders come from
 * setup.properties in the installation folder, or from the file the com.talrotro.setup system
 * property names.
 */
public class DefaultAppLocations extends com.jalvelio.backup5.updater.DefaultAppLocations implements AppLocations {

    static final String SETUP_LOCATION_KEY = "com.talrotro.setup";
    static final String SETUP_PROPERTIES_FILE = "setup.properties";

    /**
     * The installation folder is the working directory.
     */
    public DefaultAppLocations() {
        this(new File(System.getProperty("user.dir")));
    }

    public DefaultAppLocations(File installDir) {
        super(installDir);
    }

    /**
     * An empty com.talrotro.setup counts as unset, as when the folders are read.
     */
    @Override
    public Path getSetupPropertiesFileLocation() {
        String setupLocation = System.getProperty(SETUP_LOCATION_KEY);
        if (setupLocation != null && !setupLocation.isEmpty()) {
            return Paths.get(setupLocation);
        }
        return getInstallDir().toPath().resolve(SETUP_PROPERTIES_FILE);
    }
}
