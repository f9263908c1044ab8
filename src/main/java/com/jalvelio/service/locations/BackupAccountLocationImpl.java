/*
 * Builds an account's history folder by appending the string form of its id to the backup history
 * folder, which is resolved from the given settings store on every call.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An account's folder is named by its id inside the backup history folder.
 */
@Component
class BackupAccountLocationImpl implements BackupAccountLocation {
    private final BackupHistoryLocation backupHistoryLocation;

    @Autowired
    BackupAccountLocationImpl(BackupHistoryLocation backupHistoryLocation) {
        this.backupHistoryLocation = backupHistoryLocation;
    }

    @Override
    public Path resolvePath(SettingStore settingStore, UUID accountId) {
        // A null id fails fast with a NullPointerException naming accountId, before any folder is
        // resolved.
        Preconditions.checkNotNull(accountId, "accountId");
        return backupHistoryLocation.resolvePath(settingStore).resolve(accountId.toString());
    }
}
