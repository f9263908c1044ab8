package com.jalvelio.scan;

/**
 * Something a volume lives on. Scans of volumes that share a device never run at the same time.
 */
public interface Device {
    String getName();
}
