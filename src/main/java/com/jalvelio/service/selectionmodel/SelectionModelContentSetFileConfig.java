package com.jalvelio.service.selectionmodel;

import java.io.File;

/**
 * Supplies the install directory and the locations of the selection-model settings files.
 */
public interface SelectionModelContentSetFileConfig {

   File getInstallDir();
   File getFiltersFile();
   File getExclusionsFile();
   File getProfiledUserSettingsFile();
   File getLockDownFile();
   File getProfiledLockDownFile();
   File getUserSettingsFile();
}
