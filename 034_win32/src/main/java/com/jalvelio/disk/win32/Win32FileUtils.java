package com.jalvelio.disk.win32;

import com.jalvelio.scan.DriveLetter;

/**
 * Helps provide Win32-implementation specific mechanisms to read and write
 * files
 */
class Win32FileUtils {
    /**
     * Prefix for UNC path "\\"
     **/
    private static final String UNC_PREFIX = "\\\\";
    /**
     * Prefix for Win32 Device namespace, to read or write files with paths
     * longer than 260 characters. This is also called a "DOS path".
     **/
    private static final String DOS_DEVICE_PREFIX = "\\\\?\\";
    /**
     * Alternate form of DOS device prefix. It is accepted as input but is
     * not produced.
     */
    private static final String DOS_DEVICE_PREFIX_ALT = "\\\\.\\";

    /**
     * Take the given path and make it compatible that it can be opened or
     * created even if over 260 characters, such as to a long path or as a
     * network share.
     * <p/>
     * Paths already starting with a DOS device prefix are returned unchanged,
     * other UNC paths get the "\\?\UNC" prefix and all remaining paths get the
     * "\\?\" prefix.
     *
     * @param path a Win32 path that may or may not need converting
     * @return the actual path to safely open without limitation
     * @throws IllegalArgumentException if the path is empty
     */
    static String getSafeFileName (String path) {
        // A null path fails here with a NullPointerException. An empty path would otherwise come
        // out as the bare prefix "\\?\".
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Path must not be empty");
        }

        // Both device prefixes also start with "\\", so they must be caught here before the UNC
        // rewrite. Otherwise "\\?\C:\x" would become "\\?\UNC\?\C:\x". The rewrite drops one
        // leading backslash: "\\srv\share" becomes "\\?\UNC\srv\share".
        if (path.startsWith(UNC_PREFIX)) {
            if (path.startsWith(DOS_DEVICE_PREFIX)
                    || path.startsWith(DOS_DEVICE_PREFIX_ALT)) {
                // No change needed
                return path;
            }

            // Long form of a UNC path uses the prefix \\?\UNC\
            return "\\\\?\\UNC" + path.substring(1);
        } else {
            return toDosDevicePath(path);
        }
    }

    /**
     * Change a path from the default Win32 form to the "DOS Device" form by
     * prepending the DOS device prefix. A path that represents a bare drive
     * letter additionally gets a trailing backslash.
     *
     * @param path any path
     * @return the path in DOS Device form
     */
    private static String toDosDevicePath(String path) {
        // Prefix is applied unconditionally
        String retVal = DOS_DEVICE_PREFIX + path;
        if (DriveLetter.pathRepresentsDriveLetter(path)) {
            retVal += '\\';
        }
        return retVal;
    }

    /**
     * Check whether the given filename is a UNC path, i.e. it is at least
     * three characters long, starts with "\\" and the third character is
     * not '?'.
     * <p/>
     * Paths using the "\\.\" prefix are therefore also treated as UNC paths,
     * while paths using the "\\?\" prefix are not.
     */
    static boolean isUncFileName(String filenameStr) {
        // The length is checked first so charAt never reads past the end. Shorter strings,
        // including "\\" itself, are never UNC.
        return filenameStr.length() >= 3
                && filenameStr.charAt(0) == '\\'
                && filenameStr.charAt(1) == '\\'
                && filenameStr.charAt(2) != '?';
    }
}
