package com.talrotro.shared.util;

import java.nio.file.FileSystems;

/**
 * Glob checks in the syntax of {@link java.nio.file.FileSystem#getPathMatcher(String)}.
 */
public final class GlobUtil {

    private GlobUtil() {
    }

    /**
     * @throws IllegalArgumentException if the glob is empty or not valid glob syntax
     */
    public static void validateGlob(String glob) {
        if (StringUtil.isNullOrEmpty(glob)) {
            throw new IllegalArgumentException("Empty glob");
        }
        try {
            FileSystems.getDefault().getPathMatcher("glob:" + glob);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Invalid glob '" + glob + "': " + ex.getMessage(), ex);
        }
    }
}
