package com.jalvelio.service.insight.index.models;

/**
 * A volume found by the scan, named by its mount point.
 */
public interface VolumeRecord {
    String getMountPoint();
}
