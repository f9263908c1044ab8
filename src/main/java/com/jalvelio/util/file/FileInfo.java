package com.jalvelio.util.file;

import java.io.File;

/**
 * What a directory listing tells about one entry.
 */
public interface FileInfo {
    File getFile();

    String getFileName();

    long getFileSize();

    String getPath();

    String getParentPath();

    boolean isDirectory();

    boolean isHidden();

    boolean isLink();

    boolean isJunctionPoint();

    /** A device, pipe, socket or other entry that is neither file nor directory. */
    boolean isSpecialFile();

    boolean isLocked();

    /** Milliseconds since the epoch. */
    long getLastModified();
}
