package com.jalvelio.agentservice.locations;

import com.jalvelio.agentframework.settings.Defaults;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.service.locations.SnapshotImportPathSetting;

import org.springframework.stereotype.Component;

/**
 * Unlike the data and logs settings, the default is evaluated once, when this bean is constructed.
 */
@Component
class LegacySnapshotImportPathSetting extends SnapshotImportPathSetting {
    public LegacySnapshotImportPathSetting() {
        super(UserSetting.DR_DISK_RESTORE_PATH.getKey(), Defaults.DR_DISK_RESTORE_PATH());
    }
}
