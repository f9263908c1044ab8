package com.jalvelio.service.cloud;

import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.settings.SettingStore;

import java.util.Optional;

/**
 * Builds the client of the storage platform for the given settings.
 */
public interface StoragePlatformProvider {

    /**
     * The platform of the configured account server; an alternate base URL, when given, is the
     * storage server to use instead of the account's own.
     */
    StoragePlatform get(SettingStore settingStore, Optional<String> alternateBaseUrl);
}
