package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Whether snapshot backups written to disk are verified.
 */
@Component
public class SnapshotExportVerifySetting extends BooleanSetting {

    public static final String KEY = "dr.disk.backup.verify";

    public SnapshotExportVerifySetting() {
        super(KEY, true);
    }
}
