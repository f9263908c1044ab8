/*
 * Volume and path rules for a single-root file system; the Windows and NetWare variants extend it
 * and override the volume checks.
 */
package com.jalvelio.util.os;

import java.io.File;

/**
 * Unix-like systems: one root "/", shares reached through mounts.
 */
public class DefaultOSUtils implements OsUtils {
    @Override
    public boolean isVolume(String path) {
        return "/".equals(path);
    }

    @Override
    public boolean isNetworkShare(String path) {
        // A path starting with "//" counts as a share.
        return path != null && path.startsWith("//");
    }

    @Override
    public boolean isBackupDrive(String path) {
        return isVolume(path);
    }

    @Override
    public String normalizeVolumeName(String volume) {
        // Null or empty gives the root "/", and any other name is returned as given.
        return volume == null || volume.isEmpty() ? "/" : volume;
    }

    @Override
    public String getDisplayName(File file) {
        String name = file.getName();
        // A root such as new File("/") has an empty name, so its path is shown.
        return name.isEmpty() ? file.getPath() : name;
    }

    @Override
    public String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "a.tar.gz" gives "gz"; ".profile" (dot at index 0) and "file." give "".
        return dot <= 0 ? "" : name.substring(dot + 1);
    }
}
