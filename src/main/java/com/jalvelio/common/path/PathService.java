package com.jalvelio.common.path;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Path queries of the local file system, kept behind a service so callers can be given another.
 */
public class PathService {

    public boolean isAbsolute(String path) {
        return new File(path).isAbsolute();
    }

    public String getCanonicalPath(String path) throws IOException {
        return new File(path).getCanonicalPath();
    }

    public String getAbsolutePath(Path path) {
        return path.toAbsolutePath().toString();
    }

    /** The last name of the path, or "" for a root. */
    public String getFileName(Path path) {
        Path fileName = path.getFileName();
        return fileName == null ? "" : fileName.toString();
    }
}
