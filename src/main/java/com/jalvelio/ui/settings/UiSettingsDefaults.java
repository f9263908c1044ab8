package com.jalvelio.ui.settings;

/**
 * The default value of each setting, used when the service holds none.
 */
public interface UiSettingsDefaults {

    boolean getBoolean(String name);

    int getInteger(String name);

    String getString(String name);
}
