package com.jalvelio.shared.backup;

/**
 * How files open while they are backed up are sent: DEFAULT patches them against their previous
 * backup like any other file, DISABLED sends them whole.
 */
public enum PatchOpenFilesMode {
    DEFAULT,
    DISABLED
}
