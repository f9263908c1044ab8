/*
 * Registers as a Spring component a string setting under KEY defaulting to the path
 * /Backups/Export/Snapshot-Backup.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

@Component
public class SnapshotExportPathSetting extends StringSetting {

    public static final String KEY = "dr.disk.backup.path";

    public SnapshotExportPathSetting() {
        super(KEY, "/Backups/Export/Snapshot-Backup");
    }
}
