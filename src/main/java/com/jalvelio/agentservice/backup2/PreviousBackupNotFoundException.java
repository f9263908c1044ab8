/*
 * Signals that stored backups could not be listed when looking for a base backup.
 */
package com.jalvelio.agentservice.backup2;

import java.io.IOException;

class PreviousBackupNotFoundException extends IOException {
    PreviousBackupNotFoundException(String message) {
        super(message);
    }
}
