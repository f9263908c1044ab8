/*
 * Identifies a device by its name alone: the constructor rejects a null name, and equality and
 * hash code use only the name, so two instances for one device path match in sets and maps.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.scan.Device;
import com.google.common.base.Preconditions;

/**
 * A block device that Unix volumes are mounted from, e.g. "/dev/sda".
 */
class UnixDevice implements Device {
    private final String name;

    UnixDevice(String name) {
        this.name = Preconditions.checkNotNull(name, "name");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof UnixDevice && name.equals(((UnixDevice) o).name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "UnixDevice{" + name + '}';
    }
}
