package com.jalvelio.ui.settings;

import java.util.Map;

/**
 * The service side of a settings transaction: the values the profile fixes, and sending changes.
 * A null value in the changes clears that setting.
 */
interface UiSettingsInternal {

    Map<String, String> getProfile();

    void patch(Map<String, String> changes);
}
