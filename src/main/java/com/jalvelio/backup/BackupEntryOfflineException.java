package com.jalvelio.backup;

import com.jalvelio.common.StringResource;

import java.io.IOException;

/**
 * An entry of the backup that the selection marks as offline, so it is not read but kept as it
 * was in the previous backup.
 */
class BackupEntryOfflineException extends IOException {
    BackupEntryOfflineException(StringResource strRes) {
        super(strRes.getString("offline"));
    }
}
