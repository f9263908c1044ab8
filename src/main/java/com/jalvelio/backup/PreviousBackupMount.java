/*
 * Bundles what a backup run needs from the previous backup of one mount: the mount id, the missing
 * entries, a checker for items deleted since, and a way to open a reader over the old index and
 * cache. An empty id means there is no previous mount. In that case getMissingEntries answers with
 * a single range spanning the whole int range instead of asking the backup context.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.RangeList;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.security.DecryptionService;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public class PreviousBackupMount {
    private final BackupContext                backupContext;
    /**
     * Holds both the backup date and the mount UUID. Both are needed to look up missing entries.
     */
    private final Optional<BackupMountId>      previousBackupMountId;
    private final BackupMountReaderProvider    backupMountReaderProvider;
    /**
     * Fixed by the factory at construction. getMissingEntries, by contrast, queries the context on
     * every call.
     */
    private final RangeList                    missingEntriesInCopy;
    private final DeletionItemChecker          deletionItemChecker;
    
    PreviousBackupMount(BackupContext backupContext,
                        Optional<BackupMountId>      previousBackupMountId,
                        BackupMountReaderProvider    backupMountReaderProvider,
                        RangeList                    missingEntriesInCopy,
                        DeletionItemChecker          deletionItemChecker) {
        this.backupContext             = backupContext;
        this.previousBackupMountId     = previousBackupMountId;
        this.backupMountReaderProvider = backupMountReaderProvider;
        this.missingEntriesInCopy      = missingEntriesInCopy;
        this.deletionItemChecker       = deletionItemChecker;
    }
    
    public Optional<UUID> getMountId() {
        return previousBackupMountId.map(BackupMountId::getMountId);
    }
    
    /**
     * Each call asks the backup context again, using the previous backup's date in seconds and the
     * mount UUID. Either lookup failure propagates to the caller.
     */
    public RangeList getMissingEntries() throws IOException, StoragePlatformException {
        if (previousBackupMountId.isPresent()) {
            BackupMountId backupMountId = previousBackupMountId.get();
            return backupContext
                    .getMissingEntries(backupMountId.getBackupDate().getDateInSeconds(),
                                       backupMountId.getMountId());
            
        } else {
            // A fresh list from Integer.MIN_VALUE to Integer.MAX_VALUE is built on each call. The
            // factory uses the same range for the copy list when no previous mount exists.
            return new RangeList().addRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
    }
    
    public RangeList getMissingEntriesInCopy() {
        return missingEntriesInCopy;
    }

    /** The items deleted from the previous backup after it was made. */
    public DeletionItemChecker getDeletionItemChecker() {
        return deletionItemChecker;
    }
    
    public BackupMountReader openMountReader(DecryptionService decryptionService)
            throws IOException {
        // Every call opens a new reader through the provider the factory chose.
        return backupMountReaderProvider.openMountReader(decryptionService);
    }
}
