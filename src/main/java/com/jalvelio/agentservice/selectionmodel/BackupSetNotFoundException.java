/*
 * IOException for a backup set id that is not known, carrying the id in its message; the id must
 * be non-null.
 */
package com.jalvelio.agentservice.selectionmodel;

import java.io.IOException;
import java.util.UUID;

class BackupSetNotFoundException extends IOException {
    BackupSetNotFoundException(UUID id) {
        super("unknown backup set with id=" + id.toString());
    }
}
