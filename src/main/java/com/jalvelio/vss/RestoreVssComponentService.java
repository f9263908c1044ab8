package com.jalvelio.vss;

import com.jalvelio.vss.selection.VssComponentRestoreSet;

/**
 * An application's part in a VSS restore: it prepares where the files of its components are
 * restored to before the writers are told of the restore.
 */
public interface RestoreVssComponentService {

    void prepareComponentOutputLocation(Iterable<VssComponentRestoreSet.Entry> components);
}
