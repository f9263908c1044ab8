package com.jalvelio.shared.startup;

import java.io.File;

/**
 * The folder the application is installed in.
 */
public interface InstallationDirectoryLocation {
    File getInstallDir();
}
