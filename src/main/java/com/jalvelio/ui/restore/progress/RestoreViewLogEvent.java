/*
 * A ViewLogEvent for restores that always passes "Restore" as its first argument.
 */
package com.jalvelio.ui.restore.progress;

import com.jalvelio.ui.log.ViewLogEvent;

public class RestoreViewLogEvent extends ViewLogEvent {
    public RestoreViewLogEvent(final long time, final boolean activationRequested) {
        super("Restore", time, activationRequested);
    }
}
