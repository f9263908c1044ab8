package com.jalvelio.restore;

import com.jalvelio.MountPointCalculation;

/**
 * The restore of one mount point of a backup.
 */
public abstract class AbstractMountPointInclusionRootRestoreCalculation
        implements MountPointCalculation<RestoreProgress, RestoreResult> {
    @Override
    public abstract RestoreAccumulator getAccumulator();
}
