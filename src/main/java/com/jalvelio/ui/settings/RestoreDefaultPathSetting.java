/*
 * Contract for reading and writing the default restore path as a string.
 */
package com.jalvelio.ui.settings;

public interface RestoreDefaultPathSetting {
    String getValue(UiSettings settings);

    void setValue(UiSettings settings, String value);
}
