package com.jalvelio.ui.app;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.DefaultAppLocations;

import java.io.File;

/**
 * The UI's locations on an installed machine: the config, log and brand folders as placed by
 * setup.properties in the install folder (or the file -Dcom.talrotro.setup names).
 */
public class DefaultUiAppLocations extends UiAppLocations {

    private final AppLocations appLocations;

    public DefaultUiAppLocations() {
        this.appLocations = new DefaultAppLocations(getInstallDir());
    }

    @Override
    public File getConfigDir() {
        return appLocations.getConfigDir();
    }

    @Override
    public File getLogDir() {
        return appLocations.getLogDir();
    }

    @Override
    public File getLocalBrandPropertiesFile() {
        return new File(appLocations.getBrandDir(), "brand.properties");
    }
}
