package com.jalvelio.shared.startup;

import java.io.File;

/**
 * The folder that holds the configuration files.
 */
public interface ConfigDirectoryLocation {
    File getConfigDir();
}
