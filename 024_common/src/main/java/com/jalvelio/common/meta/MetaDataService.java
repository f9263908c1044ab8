package com.jalvelio.common.meta;

import com.jalvelio.settings.SettingStore;

import java.util.Optional;

/**
 * Optional metadata source. The registry checks isSupported before isEnabled.
 */
public interface MetaDataService {
    boolean isSupported();
    boolean isEnabled(SettingStore settingStore);
    Optional<MetaDataItem> metaData();
}
