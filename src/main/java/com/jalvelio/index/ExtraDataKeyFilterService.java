/*
 * Filters extra-data maps by key. The constructor reads the excluded keys once from the setting
 * store, and accept turns down any map that holds one of them. A later change to the setting
 * therefore takes effect only in a new instance.
 */
package com.jalvelio.index;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rejects the extra maps that hold a key the setting {@link #EXCLUDED_KEYS} lists (comma
 * separated), so that such metadata is left out of the backup.
 */
public class ExtraDataKeyFilterService implements ExtraDataKeyFilter {
    public static final StringSetting EXCLUDED_KEYS = new StringSetting("backup.extra-data.excluded-keys", "");

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtraDataKeyFilterService.class);

    private final Set<String> excludedKeys;

    public ExtraDataKeyFilterService(SettingStore settingStore, StringResource strRes) {
        // Entries are trimmed and empty ones are dropped, so a setting of "a, ,b" gives the set
        // {a, b}. A key listed twice appears once in the set.
        this.excludedKeys = ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings()
                .split(EXCLUDED_KEYS.getValue(settingStore)));
        // Logged only when at least one key is excluded.
        if (!excludedKeys.isEmpty()) {
            LOGGER.info(strRes.format("extra.data.keys.excluded.0", String.join(", ", excludedKeys)));
        }
    }

    @Override
    public boolean accept(ExtraMap extraMap) {
        // Returns false at the first excluded key found. An empty map is always accepted, and so
        // is every map when no keys are excluded.
        for (Map.Entry<String, ExtraData> entry : extraMap.entries()) {
            if (excludedKeys.contains(entry.getKey())) {
                return false;
            }
        }
        return true;
    }
}
