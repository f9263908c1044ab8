/*
 * Builds a registry entry that launches the tray runner at user logon and hands it to the injected
 * UpdateToolkit, with Configuration supplying the install dir, executable name and runner
 * arguments.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * When installing, we need a registry entry to start the tray runner
 * automatically at user log on.
 * This activity creates that registry entry.
 */
public class AddRegistryEntryToLaunchTrayAtLogonActivity extends AbstractUpdaterActivity {
    private final Configuration configuration;
    private final UpdateToolkit updateToolkit;

    /**
     * Fixed name under which the launch entry is written; makeLaunchEntryKey always returns it.
     */
    private static final String REGISTRY_KEY_NAME = "TalrotroAgentTray";

    public  interface Configuration {
        File getInstallDir();
        String getRunnerExeName();
        String getRunnerArgs();
    }

    public interface UpdateToolkit {
        void addLaunchEntryToRegistry(String productName, int rootKey, String regValue) throws Exception;
    }

    @SuppressWarnings("WeakerAccess")
    public AddRegistryEntryToLaunchTrayAtLogonActivity(Logger logger, Configuration configuration, UpdateToolkit updateToolkit) {
        super(logger);
        this.configuration = configuration;
        this.updateToolkit = updateToolkit;
    }

    @Override
    public void perform() {
        // Both strings are built outside the try, so only failures of the toolkit call are caught
        // and logged below.
        final String launchEntryKey = makeLaunchEntryKey();
        final String launchCommand = makeLaunchCommand();
        try {
            // The root key is passed as the fixed value 2.
            updateToolkit.addLaunchEntryToRegistry(launchEntryKey, 2, launchCommand);
        } catch (Exception e) {
            this.logger.error("Could not add registry key to execute Tray Runner at user log on", e);
        }
    }

    private String makeLaunchCommand() {
        // For example, install dir /opt/app and executable tray give /opt/app/tray, followed by a
        // space and the runner args; a relative install dir is resolved against the working
        // directory.
        Path applicationPath = Paths.get(this.configuration.getInstallDir().getPath(), this.configuration.getRunnerExeName());
        return applicationPath.toAbsolutePath().toString() + " " + this.configuration.getRunnerArgs();
    }

    private String makeLaunchEntryKey() {
        return AddRegistryEntryToLaunchTrayAtLogonActivity.REGISTRY_KEY_NAME;
    }
}
