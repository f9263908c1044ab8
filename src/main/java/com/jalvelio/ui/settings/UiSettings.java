/*
 * Typed access to named settings held as strings, with a profile check and setters that accept
 * null for a boxed value.
 */
package com.jalvelio.ui.settings;

import java.util.Map;

public interface UiSettings {
    boolean getBoolean(String name);

    String getString(String name);

    int getInteger(String name);

    Map<String, String> getAll();

    boolean isProfiled(String name);

    void setBoolean(String name, Boolean value);

    void setInteger(String name, Integer value);

    void setString(String name, String value);
}
