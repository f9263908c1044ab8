package com.jalvelio.common.config;

import java.nio.file.Path;

/**
 * The folder that holds the application's configuration files.
 */
public interface ConfigPath {

    Path get();

    /** The file of the given name in the configuration folder. */
    default Path resolve(String fileName) {
        return get().resolve(fileName);
    }
}
