package com.jalvelio.service.locations;

import java.nio.file.Path;

/**
 * The user settings file of the user profile.
 */
public interface ProfiledUserSettingsLocation {
    Path toPath();
}
