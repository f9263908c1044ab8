package com.jalvelio.restore;

import java.io.IOException;

/**
 * Runs once a restore has written everything, such as applying a restored system state.
 */
@FunctionalInterface
public interface PostRestoreHook {
    /** For restores that need nothing more. */
    PostRestoreHook EMPTY = () -> {
    };

    void afterRestore() throws IOException;
}
