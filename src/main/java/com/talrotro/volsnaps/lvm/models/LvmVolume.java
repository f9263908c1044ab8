/*
 * An immutable holder for one logical volume's lvs fields, set once through the constructor and
 * read back through getters. None of the constructor arguments is checked, so any object field may
 * be null.
 */
package com.talrotro.volsnaps.lvm.models;

import com.talrotro.linux.system.DeviceNumber;

import java.util.Optional;

/**
 * One logical volume as listed by lvs. The data percent is set for snapshots and thin volumes only.
 */
public class LvmVolume {
    private final String name;
    private final long size;
    private final DeviceNumber deviceNumber;
    private final String path;
    private final String volumeGroup;
    private final LogicalVolumeAttributes attr;
    /**
     * Boxed so that null can stand for a volume without a data percent. getDataPercent turns that
     * null into an empty Optional rather than passing it on.
     */
    private final Float dataPercent;

    public LvmVolume(String name, long size, DeviceNumber deviceNumber, String path, String volumeGroup,
                     LogicalVolumeAttributes attr, Float dataPercent) {
        this.name = name;
        this.size = size;
        this.deviceNumber = deviceNumber;
        this.path = path;
        this.volumeGroup = volumeGroup;
        this.attr = attr;
        this.dataPercent = dataPercent;
    }

    public String getName() {
        return name;
    }

    /**
     * Size in bytes.
     */
    public long getSize() {
        return size;
    }

    public DeviceNumber getDeviceNumber() {
        return deviceNumber;
    }

    public String getPath() {
        return path;
    }

    public String getVolumeGroup() {
        return volumeGroup;
    }

    public LogicalVolumeAttributes getAttr() {
        return attr;
    }

    public Optional<Float> getDataPercent() {
        return Optional.ofNullable(dataPercent);
    }

    @Override
    public String toString() {
        // The device number is left out of this text, and a missing data percent prints as null.
        return "LvmVolume{name=" + name + ", path=" + path + ", volumeGroup=" + volumeGroup + ", size=" + size
               + ", attr=" + attr + ", dataPercent=" + dataPercent + '}';
    }
}
