/*
 * Supplies the configuration folder as a Path by asking AppLocations for its config directory on
 * every call, so no path is cached here.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.shared.startup.AppLocations;
import com.google.common.base.Preconditions;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The configuration folder of the installation, as placed by the application locations.
 */
@Component
public class ConfigPathImpl implements ConfigPath {

    private final AppLocations appLocations;

    @Autowired
    public ConfigPathImpl(AppLocations appLocations) {
        // A null AppLocations fails at construction rather than on the first call to get.
        this.appLocations = Preconditions.checkNotNull(appLocations, "appLocations");
    }

    @Override
    public Path get() {
        return appLocations.getConfigDir().toPath();
    }
}
