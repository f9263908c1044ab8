/*
 * An immutable value pair: equality and hashing use both numbers, and toDevT packs them into the
 * 64-bit form that mknod takes.
 */
package com.talrotro.linux.system;

/**
 * A Linux device number: major and minor.
 */
public final class DeviceNumber {
    private final int major;
    private final int minor;

    public DeviceNumber(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * The dev_t value glibc builds with makedev().
     */
    public long toDevT() {
        // Uses glibc's makedev layout: the low 12 bits of major go to bits 8–19, the low 8 bits of
        // minor go to bits 0–7, and the upper bits of each go higher. For example, 8:1 gives 0x801
        // (2049).
        return ((long) (major & 0xfffff000) << 32) | ((major & 0xfffL) << 8)
                | ((long) (minor & 0xffffff00) << 12) | (minor & 0xffL);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof DeviceNumber && ((DeviceNumber) o).major == major && ((DeviceNumber) o).minor == minor);
    }

    @Override
    public int hashCode() {
        return 31 * major + minor;
    }

    @Override
    public String toString() {
        return major + ":" + minor;
    }
}
