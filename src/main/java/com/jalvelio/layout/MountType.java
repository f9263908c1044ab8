package com.jalvelio.layout;

/**
 * How a mount sits in a backup: a volume root, a mount point below another volume, or the
 * backup's own metadata.
 */
public enum MountType {
    ROOT,
    RELATIVE,
    META
}
