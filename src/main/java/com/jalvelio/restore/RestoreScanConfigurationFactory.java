package com.jalvelio.restore;

import java.io.IOException;

/**
 * Builds a RestoreScanConfiguration, and may fail with IOException while doing so.
 */
public interface RestoreScanConfigurationFactory {
    RestoreScanConfiguration create() throws IOException;

    /** A configuration whose restore can defer locked items to the next reboot through the tracker. */
    default RestoreScanConfiguration create(RestoreAtRebootItemTracker.PerRestore restoreAtRebootItemTracker) throws IOException {
        return create().restoreAtRebootItemTracker(restoreAtRebootItemTracker);
    }
}
