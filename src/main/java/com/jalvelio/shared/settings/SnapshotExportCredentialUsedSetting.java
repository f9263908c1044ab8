/*
 * Registers as a Spring component a boolean setting stored under KEY, with false as its default
 * value.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class SnapshotExportCredentialUsedSetting extends BooleanSetting {

    public static final String KEY = "dr.disk.backup.credential.used";

    public SnapshotExportCredentialUsedSetting() {
        super(KEY, false);
    }
}
