package com.jalvelio.util.setting;

import com.google.common.base.Preconditions;

import java.util.Properties;

/**
 * Typed reads of a Properties object. A value that is missing or can't be read as the type gives
 * the default.
 */
public class PropertiesWrapper {
    private final Properties properties;

    public PropertiesWrapper(Properties properties) {
        this.properties = Preconditions.checkNotNull(properties, "properties");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public int getInt(String key, int defaultValue) {
        String value = getString(key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Null when the key is missing. */
    public String getString(String key) {
        return properties.getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
