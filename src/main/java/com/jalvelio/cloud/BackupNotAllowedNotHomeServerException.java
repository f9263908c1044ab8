package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;

/**
 * The server asked is not the account's home server, so it takes no backups (error code 41).
 */
public class BackupNotAllowedNotHomeServerException extends StoragePlatformException {
    public BackupNotAllowedNotHomeServerException(int status, int code, StringResource strRes) {
        super(status, code, strRes.getString("backup.not.allowed.not.home.server"));
    }
}
