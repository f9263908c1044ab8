package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Whether snapshot backups are sent to a server.
 */
@Component
public class SnapshotServerBackupEnabledSetting extends BooleanSetting {

    public static final String KEY = "dr.server.backup";

    public SnapshotServerBackupEnabledSetting() {
        super(KEY, false);
    }
}
