package com.jalvelio.disk;

/**
 * The kind of drive a path lies on, as {@link StorageSystem#getDriveType} reports it.
 */
public enum DriveType {
    Fixed, Remote, RamDisk, Removable, CDROM, Unknown
}
