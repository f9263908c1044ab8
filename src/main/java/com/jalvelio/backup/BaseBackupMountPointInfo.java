package com.jalvelio.backup;

import com.jalvelio.common.RangeList;
import com.google.common.base.Preconditions;

/**
 * What the base backup lacks of one mount: either everything (a full copy is needed) or the item
 * ids in the missing list.
 */
public final class BaseBackupMountPointInfo {
    /** Nothing missing. */
    public static final BaseBackupMountPointInfo NONE = new BaseBackupMountPointInfo(false, new RangeList());
    /** No base: the mount is copied in full. */
    public static final BaseBackupMountPointInfo FULL = new BaseBackupMountPointInfo(true, new RangeList());

    private final boolean fullCopy;
    private final RangeList missingEntries;

    public BaseBackupMountPointInfo(boolean fullCopy, RangeList missingEntries) {
        this.fullCopy = fullCopy;
        this.missingEntries = Preconditions.checkNotNull(missingEntries, "missingEntries");
    }

    public boolean isFullCopy() {
        return fullCopy;
    }

    public RangeList getMissingEntries() {
        return missingEntries;
    }
}
