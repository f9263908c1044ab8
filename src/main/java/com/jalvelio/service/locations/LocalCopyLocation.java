package com.jalvelio.service.locations;

import java.nio.file.Path;
import java.util.Optional;

/**
 * The folder the local copies are written to; empty while no local copy folder is set.
 */
public interface LocalCopyLocation {
    Optional<Path> resolvePath();
}
