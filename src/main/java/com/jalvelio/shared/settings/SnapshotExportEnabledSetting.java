/*
 * Registers as a Spring component a boolean setting stored under KEY, with false as its default,
 * so nothing is written to disk.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Whether snapshot backups are written to disk.
 */
@Component
public class SnapshotExportEnabledSetting extends BooleanSetting {

    public static final String KEY = "dr.disk.backup";

    public SnapshotExportEnabledSetting() {
        super(KEY, false);
    }
}
