package com.jalvelio.shared.startup;

import java.io.File;

/**
 * The folder for data shared by all users, such as downloads of the InstantData service.
 */
public interface SharedProgramDataDirectoryLocation {
    File getSharedProgramDataDir();
}
