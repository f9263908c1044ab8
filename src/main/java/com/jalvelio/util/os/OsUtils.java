package com.jalvelio.util.os;

import java.io.File;

/**
 * Path and volume rules of one operating system.
 */
public interface OsUtils {
    /** True when the path names a whole volume (a root). */
    boolean isVolume(String path);

    boolean isNetworkShare(String path);

    /** True when the path is a volume that backups may be written to (a fixed local volume). */
    boolean isBackupDrive(String path);

    /** The volume name in its usual written form. */
    String normalizeVolumeName(String volume);

    /** The name to show for a file: its own name, or the path for a root. */
    String getDisplayName(File file);

    /** The part of the file's name after the last '.', "" for none. */
    String getExtension(File file);
}
