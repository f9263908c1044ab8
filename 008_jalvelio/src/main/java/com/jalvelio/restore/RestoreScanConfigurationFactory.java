package com.jalvelio.restore;

import java.io.IOException;

/**
 * Builds a RestoreScanConfiguration, and may fail with IOException while doing so.
 */
public interface RestoreScanConfigurationFactory {
    RestoreScanConfiguration create() throws IOException;
}
