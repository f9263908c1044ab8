package com.jalvelio.shared.startup;

/**
 * The folders of an installation, the same as the updater reads, each also offered under the
 * narrower location interface that components ask for.
 */
public interface AppLocations extends com.jalvelio.backup5.updater.AppLocations, ConfigDirectoryLocation,
        InstallationDirectoryLocation, SharedProgramDataDirectoryLocation, SetupPropertiesFileLocation {
}
