/*
 * Adapts the default rules to drive letters: a volume is a letter, a colon and an optional slash,
 * shares may start with two backslashes or two slashes, and drives are shown and normalised in the
 * "C:" form.
 */
package com.jalvelio.util.os;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Windows: drive letter volumes ("C:") and UNC shares ("\\server\share").
 */
public class Win32Utils extends DefaultOSUtils {
    /**
     * Matches "C:", "c:\" and "C:/", but not a bare letter or a path below the root.
     */
    private static final Pattern DRIVE = Pattern.compile("[A-Za-z]:[\\\\/]?");

    @Override
    public boolean isVolume(String path) {
        return path != null && DRIVE.matcher(path).matches();
    }

    @Override
    public boolean isNetworkShare(String path) {
        return path != null && (path.startsWith("\\\\") || path.startsWith("//"));
    }

    @Override
    public boolean isBackupDrive(String path) {
        return isVolume(path) && !isNetworkShare(path);
    }

    /** "c", "c:" and "c:\" all give "C:". */
    @Override
    public String normalizeVolumeName(String volume) {
        // "c", "c:" and "c:/" give "C:"; "cd" or "C:\dir" are returned unchanged.
        if (volume != null && !volume.isEmpty() && Character.isLetter(volume.charAt(0))
                && (volume.length() == 1 || DRIVE.matcher(volume).matches())) {
            return Character.toUpperCase(volume.charAt(0)) + ":";
        }
        return volume;
    }

    @Override
    public String getDisplayName(File file) {
        // new File("c:\\") has path "c:\", shown as "C:".
        return isVolume(file.getPath()) ? normalizeVolumeName(file.getPath()) : super.getDisplayName(file);
    }
}
