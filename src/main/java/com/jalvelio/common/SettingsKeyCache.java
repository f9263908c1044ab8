package com.jalvelio.common;

/**
 * The settings key before and after a key change, so that stored secrets can be decrypted with
 * the old key and encrypted with the new one. Outside a key change both are the same key.
 */
public final class SettingsKeyCache {

    private final String settingsKeyOld;
    private final String settingsKeyNew;

    public SettingsKeyCache(String settingsKeyOld, String settingsKeyNew) {
        this.settingsKeyOld = settingsKeyOld;
        this.settingsKeyNew = settingsKeyNew;
    }

    public String getSettingsKeyOld() {
        return settingsKeyOld;
    }

    public String getSettingsKeyNew() {
        return settingsKeyNew;
    }
}
