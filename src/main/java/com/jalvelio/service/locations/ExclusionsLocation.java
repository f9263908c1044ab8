package com.jalvelio.service.locations;

import java.nio.file.Path;

/**
 * The legacy exclusions file (exclusions.xml).
 */
public interface ExclusionsLocation {
    Path toPath();
}
