/*
 * Resolves application paths, all under the process working directory (the user.dir property)
 * except for the jar location, which comes from this class's code source.
 */
package com.jalvelio.ui.app;

import com.jalvelio.ui.StartupFailedException;

import java.io.File;
import java.net.URISyntaxException;

public class UiAppLocations {

    public UiAppLocations() {
    }

    public File getInstallDir() {
        // user.dir is read again on every call, so every path method follows that property at the
        // moment it is called.
        return new File(System.getProperty("user.dir"));
    }

    public File getFontsDir() {
        return new File(getInstallDir(), "fonts");
    }

    public File getLogSettingsFile() {
        return new File(getInstallDir(), "ui-log.properties");
    }

    public File getUiSettingsFile() {
        return new File(getInstallDir(), "backupgui.properties");
    }

    public File getConfigDir() {
        // The configuration directory is the install directory itself, with no subfolder.
        return getInstallDir();
    }

    public File getLogDir() {
        return new File(getInstallDir(), "logs");
    }

    public File getLocalBrandPropertiesFile() {
        return new File(new File(getInstallDir(), "brand"), "brand.properties");
    }

    /**
     * The jar this class was loaded from, whose manifest carries the application info (the class
     * folder itself when run from classes).
     */
    public File getGuiJarDir() {
        try {
            return new File(UiAppLocations.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException ex) {
            // A malformed location URI is wrapped in StartupFailedException with a resource key
            // and a plain message, keeping the cause.
            throw new StartupFailedException("ui.invalid.install.dir", "UI jar location unreadable", ex);
        }
    }
}
