/*
 * Spring component for a string setting stored under vss.writer.offline.allowed, default empty,
 * that getAllowedOfflineWriters turns into an immutable set of writer UUIDs.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Ids of the VSS writers that may be offline during a backup, separated by commas or semicolons.
 */
@Component
public class VssWriterOfflineSetting extends StringSetting {

    public static final String KEY = "vss.writer.offline.allowed";

    public VssWriterOfflineSetting() {
        super(KEY, "");
    }

    public Set<UUID> getAllowedOfflineWriters(SettingStore settingStore) {
        ImmutableSet.Builder<UUID> writers = ImmutableSet.builder();
        // Commas and semicolons both split, parts are trimmed and empty parts skipped, so " a ,; b
        // " gives two ids; a repeated id is kept once, and a malformed one throws
        // IllegalArgumentException.
        for (String id : Splitter.onPattern("[,;]").trimResults().omitEmptyStrings().split(getValue(settingStore))) {
            writers.add(UUID.fromString(id));
        }
        return writers.build();
    }
}
