package com.jalvelio.agentframework.selection.nodes;

import java.io.File;
import java.util.Locale;
import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * Windows rules for what a backup may read.
 */
public final class Win32File {
    /** Files Windows keeps open and that hold nothing to restore. */
    private static final Set<String> SYSTEM_FILES =
            ImmutableSet.of("pagefile.sys", "hiberfil.sys", "swapfile.sys", "system volume information");

    private Win32File() {
    }

    /** Refuses the paging, hibernation and volume information files. */
    public static boolean allowBackup(File file) {
        return !SYSTEM_FILES.contains(file.getName().toLowerCase(Locale.ROOT));
    }
}
