package com.jalvelio.disk;

import com.jalvelio.scan.Volume;

/**
 * A volume reached through a special path (e.g. a device path) rather than a mount point; it
 * cannot be snapshotted.
 */
public interface SpecialVolume extends Volume {
}
