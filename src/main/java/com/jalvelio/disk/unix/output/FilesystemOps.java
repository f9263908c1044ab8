package com.jalvelio.disk.unix.output;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The native file system calls a restore needs beyond java.nio. Links are never followed.
 */
public interface FilesystemOps {
    void setLastModified(Path path, long lastModifiedMs) throws IOException;

    void chmod(Path path, int mode) throws IOException;

    void chown(Path path, int uid, int gid) throws IOException;

    void mknodBlock(Path path, int mode, int major, int minor) throws IOException;

    void mknodCharacter(Path path, int mode, int major, int minor) throws IOException;

    void mkfifo(Path path, int mode) throws IOException;
}
