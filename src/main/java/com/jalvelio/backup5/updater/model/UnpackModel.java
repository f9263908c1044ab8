/*
 * Immutable holder for the directories an update works with: the unpack root, separate locations
 * for main, config, template and special content, and a backup location. It only stores the values
 * given to its constructor and returns them from the getters; it checks none of them.
 */
package com.jalvelio.backup5.updater.model;

import java.io.File;

public class UnpackModel {

    private final File unpackRootLocation;
    private final File mainUnpackLocation;
    private final File configUnpackLocation;
    private final File templateUnpackLocation;
    private final File specialUnpackLocation;
    private final File backupLocation;

    /**
     * Arguments are stored exactly as given, so a null argument comes back as null from its
     * getter. Nothing here checks whether the directories exist or relate to one another.
     */
    public UnpackModel(File unpackRootLocation,
                       File mainUnpackLocation,
                       File configUnpackLocation,
                       File templateUnpackLocation,
                       File specialUnpackLocation,
                       File backupLocation) {
        this.unpackRootLocation = unpackRootLocation;
        this.mainUnpackLocation = mainUnpackLocation;
        this.configUnpackLocation = configUnpackLocation;
        this.templateUnpackLocation = templateUnpackLocation;
        this.specialUnpackLocation = specialUnpackLocation;
        this.backupLocation = backupLocation;
    }

    public File getUnpackRootLocation() {
        return unpackRootLocation;
    }

    public File getMainUnpackLocation() {
        return mainUnpackLocation;
    }

    public File getConfigUnpackLocation() {
        return configUnpackLocation;
    }

    public File getTemplateUnpackLocation() {
        return templateUnpackLocation;
    }

    public File getSpecialUnpackLocation() {
        return specialUnpackLocation;
    }

    public File getBackupLocation() {
        return backupLocation;
    }
}
