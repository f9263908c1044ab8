/*
 * A ViewLogEvent whose first argument is always "Backup"; the time and activation flag are passed
 * through.
 */
package com.jalvelio.ui.backup.progress;

import com.jalvelio.ui.log.ViewLogEvent;

public class BackupViewLogEvent extends ViewLogEvent {
    public BackupViewLogEvent(final long time, final boolean activationRequested) {
        super("Backup", time, activationRequested);
    }
}
