package com.jalvelio.disk;

import com.jalvelio.scan.Volume;

/**
 * Creates the mount input factory of a volume.
 */
public interface MountInputService {
    MountInputFactory createMountInputFactory(Volume volume);
}
