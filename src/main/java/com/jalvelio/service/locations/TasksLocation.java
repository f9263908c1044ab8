package com.jalvelio.service.locations;

import java.nio.file.Path;

/**
 * Gives the tasks folder as a Path, without needing a settings store.
 */
public interface TasksLocation {
    Path toPath();
}
