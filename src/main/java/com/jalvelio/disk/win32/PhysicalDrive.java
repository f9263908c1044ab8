/*
 * Names a physical disk by its number, and equality, hashing and text all rest on that number
 * alone.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.scan.Device;

/**
 * A physical disk, named by its number as \\.\PhysicalDriveN.
 */
class PhysicalDrive implements Device {
    private final int number;

    PhysicalDrive(int number) {
        this.number = number;
    }

    @Override
    public String getName() {
        // Each backslash is doubled in Java source, so number 2 gives the name \\.\PhysicalDrive2.
        return "\\\\.\\PhysicalDrive" + number;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhysicalDrive && ((PhysicalDrive) o).number == number;
    }

    @Override
    public int hashCode() {
        return number;
    }

    @Override
    public String toString() {
        return "PhysicalDrive{" + number + '}';
    }
}
