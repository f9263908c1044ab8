package com.jalvelio.shared.restore;

/**
 * Which folders a restore to another location recreates: FULL the whole original path, NONE no
 * folders at all, MINIMAL only those below the selection's common folder.
 */
public enum RestoreFoldersMode {
    FULL,
    NONE,
    MINIMAL
}
