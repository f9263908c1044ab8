/*
 * Looks up one setting; a key present with a null value reaches Optional.of, which throws
 * NullPointerException.
 */
package com.jalvelio.common;

import java.util.Map;
import java.util.Optional;

public class SettingsMapper {
    public static Optional<String> getSetting(Map<String, String> settings, String setting) {
        if (settings.containsKey(setting)) {
            return Optional.of(settings.get(setting));
        }
        return Optional.empty();
    }
}
