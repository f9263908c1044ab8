package com.jalvelio.backup5.updater.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public class Which {

    /**
     * A Unix-style list, searched only after PATH fails or when PATH is unset.
     */
    private static final String FALLBACK_PATH = "/usr/sbin:/usr/bin:/sbin:/bin";

    /**
     * Find a binary file in the current path or the default system path.
     */
    public Optional<Path> which(final String bin) {
        return which(bin, System.getenv("PATH"));
    }

    /**
     * Find a binary file in the given path, or the default system path.
     */
    public Optional<Path> which(final String bin, final String path) {
        if (null != path) {
            Path result = findInPath(bin, path);
            if (null != result) {
                return Optional.of(result);
            }
        }

        // If we can't find it in the current path, try a popular default path without /usr/games:
        return Optional.ofNullable(findInPath(bin, FALLBACK_PATH));
    }

    private static Path findInPath(final String bin, final String path) {
        int start = 0;
        // Entries are split on the platform separator. An empty entry resolves against the current
        // directory.
        int end = path.indexOf(File.pathSeparatorChar);

        while (end >= 0) {
            final String p = path.substring(start, end);
            final Path executable = Paths.get(p).resolve(bin);

            // True only if the file exists and this process may execute it.
            if (Files.isExecutable(executable)) {
                return executable;
            }
            start = end + 1;
            end = path.indexOf(File.pathSeparatorChar, start);
        }
        // After the loop end is always -1, so this handles the final entry; it is skipped only for
        // an empty path. For "/a:/b", /a is tried in the loop and /b here.
        if (end < (path.length() - 1)) {
            // Last piece
            final String p = path.substring(start, -1 == end ? path.length() : end);
            final Path executable = Paths.get(p).resolve(bin);

            if (Files.isExecutable(executable)) {
                return executable;
            }
        }
        return null;
    }
}
