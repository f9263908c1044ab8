/*
 * Defines the set of directories the application works with, plus an optional group name.
 */
package com.jalvelio.backup5.updater;

import java.io.File;
import java.util.Optional;

public interface AppLocations {
    File getInstallDir();
    File getLibraryDir();
    File getSharedProgramDataDir();
    File getDataDir();
    File getConfigDir();
    File getLogDir();
    File getBrandDir();
    Optional<String> getGroup();
}
