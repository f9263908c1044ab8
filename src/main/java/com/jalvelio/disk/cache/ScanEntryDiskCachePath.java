package com.jalvelio.disk.cache;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The folder where scan entry caches spill to disk: "scan-cache" in the temporary folder.
 */
public class ScanEntryDiskCachePath {
    public Path getPath() {
        return Paths.get(System.getProperty("java.io.tmpdir"), "scan-cache");
    }
}
