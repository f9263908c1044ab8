package com.jalvelio.service.locations;

import java.nio.file.Path;

/**
 * The trust store shipped with the installation.
 */
public interface KeyStoreLocation {
    Path getPath();
}
