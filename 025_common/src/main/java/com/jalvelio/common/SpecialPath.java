package com.jalvelio.common;

public class SpecialPath {

    /**
     * Such \\?\ paths also begin with two backslashes.
     */
    private static final String prefix = "\\\\?\\";

    public static String getPrefix() {
        return prefix;
    }

    public static boolean isSpecialPath(String rootName) {
        return rootName.startsWith(prefix);
    }

    public static boolean isSpecialPath(TreePath rootPath) {
        return isSpecialPath(rootPath.getRoot().getName());
    }
}
