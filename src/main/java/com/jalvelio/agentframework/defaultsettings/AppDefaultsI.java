package com.jalvelio.agentframework.defaultsettings;

import java.util.Properties;

/**
 * The application's default settings (the defaults store), read only.
 */
public interface AppDefaultsI {
    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    Properties getProperties();

    String getString(String key);

    String getString(String key, String defaultValue);
}
