package com.jalvelio.service.locations;

import java.nio.file.Path;

/**
 * The lock-down settings file.
 */
public interface LockDownLocation {
    Path toPath();
}
