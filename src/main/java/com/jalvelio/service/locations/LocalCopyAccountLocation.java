package com.jalvelio.service.locations;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

/**
 * The local copy folder of one account; empty while no local copy folder is set.
 */
public interface LocalCopyAccountLocation {
    Optional<Path> resolvePath(UUID accountId);
}
