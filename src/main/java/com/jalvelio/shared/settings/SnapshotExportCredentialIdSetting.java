/*
 * Registers as a Spring component a string setting stored under KEY, with the empty string as
 * default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class SnapshotExportCredentialIdSetting extends StringSetting {

    public static final String KEY = "dr.disk.backup.credential.id";

    public SnapshotExportCredentialIdSetting() {
        super(KEY, "");
    }
}
