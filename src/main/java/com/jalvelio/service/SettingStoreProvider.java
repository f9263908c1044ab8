package com.jalvelio.service;

import com.jalvelio.settings.SettingStore;

/**
 * Gives the current settings store.
 */
public interface SettingStoreProvider {
    SettingStore getSettingStore();
}
