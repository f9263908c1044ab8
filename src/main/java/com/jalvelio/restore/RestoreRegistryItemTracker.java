package com.jalvelio.restore;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.Volume;

/**
 * Picks out the restored items that are registry hives, which are swapped in on commit instead of
 * being restored at reboot.
 */
public interface RestoreRegistryItemTracker {
    /** The tracker a mount's items go to: hives are kept here, all else goes to the given tracker. */
    RestoreItemTracker filter(StorageSystem storageSystem, Volume volume, TreePath mountPath, RestoreAtRebootItemTracker tracker);
}
