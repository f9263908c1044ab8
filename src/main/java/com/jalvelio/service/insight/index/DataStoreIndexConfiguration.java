/*
 * Immutable holder of the paths used to launch the agent process. Every path is required except
 * the run directory, which may be null. Null required paths are rejected with a
 * NullPointerException at construction.
 */
package com.jalvelio.service.insight.index;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

import javax.annotation.Nullable;

/**
 * The folders and java executable the data store agent process is started with.
 */
public class DataStoreIndexConfiguration {
    private final Path configDirectory;
    private final Path indexDirectory;
    private final Path logDirectory;
    /**
     * The only optional path, so callers must check for null before resolving against it.
     */
    @Nullable
    private final Path runDirectory;
    private final Path jreDirectory;

    public DataStoreIndexConfiguration(Path configDirectory, Path indexDirectory, Path logDirectory,
                                       @Nullable Path runDirectory, Path jreDirectory) {
        // Failing here surfaces a missing path when the configuration is built, not later when the
        // agent is launched.
        this.configDirectory = Preconditions.checkNotNull(configDirectory);
        this.indexDirectory = Preconditions.checkNotNull(indexDirectory);
        this.logDirectory = Preconditions.checkNotNull(logDirectory);
        this.runDirectory = runDirectory;
        this.jreDirectory = Preconditions.checkNotNull(jreDirectory);
    }

    public Path getConfigDirectory() {
        return configDirectory;
    }

    public Path getIndexDirectory() {
        return indexDirectory;
    }

    public Path getLogDirectory() {
        return logDirectory;
    }

    @Nullable
    public Path getRunDirectory() {
        return runDirectory;
    }

    /**
     * @return the java executable the agent runs on
     */
    public Path getJreDirectory() {
        // Returns the field unchanged; no check is made that the path exists.
        return jreDirectory;
    }
}
