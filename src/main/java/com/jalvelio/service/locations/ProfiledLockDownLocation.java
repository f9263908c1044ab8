package com.jalvelio.service.locations;

import java.nio.file.Path;

/**
 * The lock-down settings file of the user profile.
 */
public interface ProfiledLockDownLocation {
    Path toPath();
}
