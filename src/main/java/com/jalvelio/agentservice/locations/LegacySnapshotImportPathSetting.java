/*
 * Registers the snapshot-import path setting under the DR_DISK_RESTORE_PATH key, defaulting to a
 * "drdisk" folder inside the data directory. Unlike the data and logs settings, the default is
 * passed as an already computed string, so it is fixed when Spring constructs the component.
 */
package com.jalvelio.agentservice.locations;

import com.jalvelio.agentframework.rez.DefaultPaths;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.service.locations.SnapshotImportPathSetting;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
class LegacySnapshotImportPathSetting extends SnapshotImportPathSetting {
    public LegacySnapshotImportPathSetting() {
        super(UserSetting.DR_DISK_RESTORE_PATH.getKey(),
                new File(Files.getFileForKey(DefaultPaths.DATA_DIR_KEY), "drdisk").getAbsolutePath());
    }
}
