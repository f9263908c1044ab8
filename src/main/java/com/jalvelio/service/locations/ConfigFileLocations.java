/*
 * Groups the Spring beans that resolve fixed file paths. Each nested class takes the config folder
 * from ConfigPath and appends the file name that its AppFile constant gives; the trust store
 * instead uses the installation folder from AppLocations. The outer class only groups them, and
 * the nested classes are package-private, so other code reaches them through their location
 * interfaces.
 */
package com.jalvelio.service.locations;

import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.startup.AppLocations;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The locations of the files kept in the config folder, named as in {@link AppFile}, and of the
 * trust store in the installation folder.
 */
final class ConfigFileLocations {

    /**
     * The private constructor keeps the grouping class from being instantiated; only its nested
     * classes become beans.
     */
    private ConfigFileLocations() {
    }

    @Component
    static class BackupSet implements BackupSetLocation {
        private final ConfigPath configPath;

        @Autowired
        BackupSet(ConfigPath configPath) {
            this.configPath = configPath;
        }

        /**
         * The backup set is one file of the installation, whatever the store.
         */
        @Override
        public Path resolvePath(SettingStore settingStore) {
            // The config folder joined with the default set file name; the store argument is there
            // only to satisfy BackupSetLocation.
            return configPath.resolve(AppFile.DEFAULT_SET_FILE.getFilename());
        }
    }

    /**
     * Exclusions, LockDown, ProfiledLockDown, UserSettings and ProfiledUserSettings share one
     * pattern: a single ConfigPath dependency and a toPath that appends one AppFile name.
     */
    @Component
    static class Exclusions implements ExclusionsLocation {
        private final ConfigPath configPath;

        @Autowired
        Exclusions(ConfigPath configPath) {
            this.configPath = configPath;
        }

        @Override
        public Path toPath() {
            return configPath.resolve(AppFile.EXCLUSIONS_FILE.getFilename());
        }
    }

    @Component
    static class LockDown implements LockDownLocation {
        private final ConfigPath configPath;

        @Autowired
        LockDown(ConfigPath configPath) {
            this.configPath = configPath;
        }

        @Override
        public Path toPath() {
            return configPath.resolve(AppFile.LOCKDOWN_FILE.getFilename());
        }
    }

    @Component
    static class ProfiledLockDown implements ProfiledLockDownLocation {
        private final ConfigPath configPath;

        @Autowired
        ProfiledLockDown(ConfigPath configPath) {
            this.configPath = configPath;
        }

        @Override
        public Path toPath() {
            return configPath.resolve(AppFile.PROFILED_LOCKDOWN_FILE.getFilename());
        }
    }

    @Component
    static class UserSettings implements UserSettingsLocation {
        private final ConfigPath configPath;

        @Autowired
        UserSettings(ConfigPath configPath) {
            this.configPath = configPath;
        }

        @Override
        public Path toPath() {
            return configPath.resolve(AppFile.USER_SETTINGS_FILE.getFilename());
        }
    }

    @Component
    static class ProfiledUserSettings implements ProfiledUserSettingsLocation {
        private final ConfigPath configPath;

        @Autowired
        ProfiledUserSettings(ConfigPath configPath) {
            this.configPath = configPath;
        }

        @Override
        public Path toPath() {
            return configPath.resolve(AppFile.USER_PROFILE_SETTINGS_FILE.getFilename());
        }
    }

    /**
     * Unlike the others, this bean depends on AppLocations rather than ConfigPath, because the
     * trust store is looked up in the installation folder, not the config folder.
     */
    @Component
    static class KeyStore implements KeyStoreLocation {
        private final AppLocations appLocations;

        @Autowired
        KeyStore(AppLocations appLocations) {
            this.appLocations = appLocations;
        }

        @Override
        public Path getPath() {
            // Converts the install folder's File to a Path before appending the trust store's file
            // name.
            return appLocations.getInstallDir().toPath().resolve(AppFile.TRUST_STORE.getFilename());
        }
    }
}
