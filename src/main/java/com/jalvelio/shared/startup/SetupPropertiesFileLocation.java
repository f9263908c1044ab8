package com.jalvelio.shared.startup;

import java.nio.file.Path;

/**
 * The setup.properties file the installation's folders and tags are read from; it need not
 * exist.
 */
public interface SetupPropertiesFileLocation {
    Path getSetupPropertiesFileLocation();
}
