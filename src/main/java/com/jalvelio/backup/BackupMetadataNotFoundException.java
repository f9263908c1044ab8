/*
 * An IOException that carries the path where backup metadata was expected but missing.
 */
package com.jalvelio.backup;

import java.io.IOException;
import java.nio.file.Path;

public class BackupMetadataNotFoundException extends IOException {
    private final Path path;

    public BackupMetadataNotFoundException(Path path) {
        this.path = path;
    }

    public Path getMetadataPath() {
        return path;
    }
}
