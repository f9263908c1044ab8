/*
 * Contract for reading the logs directory setting and checking whether it is profiled.
 */
package com.jalvelio.ui.settings;

public interface LogsDirectorySetting {
    boolean isProfiled(UiSettings settings);

    String getValue(UiSettings settings);
}
