package com.jalvelio.cloud;

import java.io.IOException;

/**
 * Downloads the agents the platform distributes.
 */
public interface AgentsManager {
    DownloadStreamSource downloadInstantDataAgent() throws IOException, StoragePlatformException;
}
