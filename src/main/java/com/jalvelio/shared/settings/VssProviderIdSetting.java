/*
 * Spring component for a string setting stored under vss.provider.id, default empty, that getUuid
 * reads as an optional UUID: null, empty or blank text gives Optional.empty(), and other text is
 * trimmed and parsed, so a malformed id throws IllegalArgumentException from UUID.fromString.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.google.common.base.Strings;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Id of the VSS provider to use; empty selects the system default.
 */
@Component
public class VssProviderIdSetting extends StringSetting {

    public static final String KEY = "vss.provider.id";

    public VssProviderIdSetting() {
        super(KEY, "");
    }

    public Optional<UUID> getUuid(SettingStore settingStore) {
        String value = Strings.nullToEmpty(getValue(settingStore)).trim();
        return value.isEmpty() ? Optional.empty() : Optional.of(UUID.fromString(value));
    }
}
