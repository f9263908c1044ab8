package com.jalvelio.service.locations;

import java.nio.file.Path;

/**
 * The user settings file.
 */
public interface UserSettingsLocation {
    Path toPath();
}
