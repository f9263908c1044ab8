/*
 * Registers as a Spring component a boolean setting stored under KEY, with true as its default
 * value.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class DedupChunkStoreExcludedSetting extends BooleanSetting {

    public static final String KEY = "backup.dedup.chunkstore.excluded";

    public DedupChunkStoreExcludedSetting() {
        super(KEY, true);
    }
}
