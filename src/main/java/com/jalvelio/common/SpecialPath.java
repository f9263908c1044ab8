/*
 * Classifies Windows paths that begin with the \\?\ prefix, recognising the volume and GLOBALROOT
 * forms without regard to case.
 */
package com.jalvelio.common;

public class SpecialPath {

    private static final String prefix = "\\\\?\\";

    public static String getPrefix() {
        return prefix;
    }

    public static boolean isSpecialPath(String rootName) {
        return rootName.startsWith(prefix);
    }

    /** A volume GUID path, e.g. \\?\Volume{...}\. */
    public static boolean isVolumeGuidPath(String path) {
        // The compared length covers the prefix plus the seven characters of Volume{; a shorter
        // path gives false.
        return path.regionMatches(true, 0, prefix + "Volume{", 0, prefix.length() + 7);
    }

    /** A path through the object manager's root, e.g. \\?\GLOBALROOT\Device\HarddiskVolume1. */
    public static boolean isGlobalRootPath(String path) {
        return path.regionMatches(true, 0, prefix + "GLOBALROOT", 0, prefix.length() + 10);
    }

    public static boolean isSpecialPath(TreePath rootPath) {
        return isSpecialPath(rootPath.getRoot().getName());
    }
}
