package com.jalvelio.ui.app;

import java.io.File;

public class UiAppLocations {

    public UiAppLocations() {
    }

    /**
     * This is the process working directory, so every path here depends on where the app was
     * launched from.
     */
    public File getInstallDir() {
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
}
