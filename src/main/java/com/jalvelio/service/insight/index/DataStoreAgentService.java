package com.jalvelio.service.insight.index;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Starts the data store agent process when it is not running yet.
 */
public interface DataStoreAgentService {
    boolean isEnabled();

    /**
     * @param startUpLogger receives the progress messages
     * @throws IOException if the agent cannot be started or does not answer
     */
    void startDataStoreAgent(Consumer<String> startUpLogger) throws IOException;
}
