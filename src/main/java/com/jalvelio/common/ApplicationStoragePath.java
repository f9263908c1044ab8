package com.jalvelio.common;

import java.nio.file.Path;

/**
 * The folder where the agent keeps its data, e.g. backup history and dumps.
 */
@FunctionalInterface
public interface ApplicationStoragePath {

    Path getPath();

    /** The file or folder of the given name in the data folder. */
    default Path resolve(String name) {
        return getPath().resolve(name);
    }
}
