package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Chooses where a backup is restored; RestoreCalculator scans only the volumes listVolumeTargets
 * returns.
 */
public interface RestoreLocationPolicy
{
    Iterable<Volume> listVolumeTargets(BackupInfo backupInfo);

    Optional<TreePath> getRestoreLocation();

    /** The locations a restore must be able to write to: the restore location, if any. */
    default List<TreePath> getLocationsToCheckWriteAccess() {
        return getRestoreLocation().map(Collections::singletonList).orElse(Collections.emptyList());
    }
}
