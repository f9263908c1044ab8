/*
 * A placeholder device that records only the volume name it was made for. Its name adds a prefix
 * to that volume name, and equality and hash code depend on the volume name alone.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.scan.Device;
import com.google.common.base.Preconditions;

/**
 * Not fully valid data to give a hint where file was located.
 */
class UnknownDrive implements Device {
    private final String volumeName;

    UnknownDrive(String volumeName) {
        Preconditions.checkNotNull(volumeName, "volumeName");
        Preconditions.checkArgument(!volumeName.isEmpty(), "volumeName empty");
        this.volumeName = volumeName;
    }

    @Override
    public String getName() {
        // For example, volume name X gives \\?\UnknownDriveX, with no separator added.
        return "\\\\?\\UnknownDrive" + volumeName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnknownDrive that = (UnknownDrive) o;

        if (!volumeName.equals(that.volumeName)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return volumeName.hashCode();
    }

    @Override
    public String toString() {
        return "UnknownDrive{" +
    "volumeName=" + volumeName +
                '}';
    }
}
