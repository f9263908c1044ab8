package com.jalvelio.common.meta;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.TreePath;
import com.jalvelio.settings.SettingStore;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Optional metadata source. The registry checks isSupported before isEnabled.
 */
public interface MetaDataService {
    boolean isSupported();
    boolean isEnabled(SettingStore settingStore);
    Optional<MetaDataItem> metaData();

    /** The items a backup stores for this service; by default the single item of metaData(). */
    default List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        return metaData().map(List::of).orElse(List.of());
    }

    /**
     * Takes back the items a backup stored. Services whose metadata is only compared, never put
     * back, keep the default and ignore them.
     */
    default void restoreMetaData(Map<TreePath, byte[]> metaData) {
    }
}
