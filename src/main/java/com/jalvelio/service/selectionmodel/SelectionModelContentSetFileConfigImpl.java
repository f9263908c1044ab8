/*
 * Hands out, as File objects, the files a content set is read from. Exclusions and lock-down are
 * fixed file names inside the config folder, while the filters file and the three settings files
 * come from their own location objects, which need not point into that folder. Every getter
 * converts a path at call time and keeps no result, so no call order is needed.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.service.filters.FilterModelPath;
import com.jalvelio.service.locations.ProfiledLockDownLocation;
import com.jalvelio.service.locations.ProfiledUserSettingsLocation;
import com.jalvelio.service.locations.UserSettingsLocation;

import java.io.File;

/**
 * The content-set files as kept in the service's config folder. Every path is resolved on each
 * call, so it follows the current locations.
 */
public class SelectionModelContentSetFileConfigImpl implements SelectionModelContentSetFileConfig {
    private final ConfigPath configPath;
    private final ProfiledLockDownLocation profiledLockDownLocation;
    private final UserSettingsLocation userSettingsLocation;
    private final ProfiledUserSettingsLocation profiledUserSettingsLocation;
    private final FilterModelPath filterModelPath;

    public SelectionModelContentSetFileConfigImpl(ConfigPath configPath,
                                                  ProfiledLockDownLocation profiledLockDownLocation,
                                                  UserSettingsLocation userSettingsLocation,
                                                  ProfiledUserSettingsLocation profiledUserSettingsLocation,
                                                  FilterModelPath filterModelPath) {
        this.configPath = configPath;
        this.profiledLockDownLocation = profiledLockDownLocation;
        this.userSettingsLocation = userSettingsLocation;
        this.profiledUserSettingsLocation = profiledUserSettingsLocation;
        this.filterModelPath = filterModelPath;
    }

    /**
     * The folder the installation's own files are kept in: the config folder.
     */
    @Override
    public File getInstallDir() {
        // This is the same folder that the exclusions and lock-down file names are resolved
        // against.
        return configPath.get().toFile();
    }

    @Override
    public File getFiltersFile() {
        // Filters come from FilterModelPath rather than from the config folder.
        return filterModelPath.get().toFile();
    }

    @Override
    public File getExclusionsFile() {
        // The file name comes from AppFile, and only the folder comes from the config path.
        return configPath.resolve(AppFile.EXCLUSIONS_FILE.getFilename()).toFile();
    }

    @Override
    public File getProfiledUserSettingsFile() {
        // The profiled settings and profiled lock-down files each come from their own location
        // object.
        return profiledUserSettingsLocation.toPath().toFile();
    }

    @Override
    public File getLockDownFile() {
        return configPath.resolve(AppFile.LOCKDOWN_FILE.getFilename()).toFile();
    }

    @Override
    public File getProfiledLockDownFile() {
        return profiledLockDownLocation.toPath().toFile();
    }

    @Override
    public File getUserSettingsFile() {
        return userSettingsLocation.toPath().toFile();
    }
}
