/*
 * Builds a PreviousBackupMount from the last backup's info and the previous mount point. A full
 * mount is built only when both are present and the last backup maps that path to a mount id. Any
 * other case gets a fallback with an empty id, EmptyBackupMountReaderProvider, a full-range
 * missing list and DeletionItemChecker.EMPTY. The full mount wires a
 * RecoverableBackupMountMetaInput into PreviousBackupMountReaderProvider with the last backup's
 * key. It takes the missing entries from baseBackupInfo and the deletion checker from the matching
 * mount.
 */
package com.jalvelio.backup;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.deletions.DeletionItemCheckerFactory;

import java.util.Optional;
import java.util.UUID;

public class PreviousBackupMountFactory {
    /**
     * Passed unchanged to RecoverableBackupMountMetaInput.
     */
    private final boolean            cacheRetrievalEnabled;
    private final BackupContext      backupContext;
    private final StringResource     strRes;
    private final BaseBackupInfo     baseBackupInfo;
    
    public PreviousBackupMountFactory(boolean        cacheRetrievalEnabled,
                                      BackupContext  backupContext,
                                      StringResource strRes,
                                      BaseBackupInfo baseBackupInfo) {
        this.cacheRetrievalEnabled = cacheRetrievalEnabled;
        this.backupContext         = backupContext;
        this.strRes                = strRes;
        this.baseBackupInfo        = baseBackupInfo;
    }
    
    /*
     * Returns an object with the previous mount id and a corresponding backup
     * mount metadata input for recovering the index and cache from a previous
     * backup.
     */
    PreviousBackupMount createBackupMount(Optional<BackupInfo> lastBackupInfoOptional,
                                          Optional<TreePath> previousMountPoint,
                                          BackupAccumulator  accumulator) {
        // Both inputs are required; with either one empty, control falls through to the fallback
        // at the end.
        if (lastBackupInfoOptional.isPresent() && previousMountPoint.isPresent()) {
            BackupInfo  lastBackupInfo     = lastBackupInfoOptional.get();
            Optional<UUID> previousMountId = lastBackupInfo
                    .getMountIdForPath(previousMountPoint.get());
            // The path is not among the last backup's mounts, so it is treated as having no
            // previous mount.
            if (previousMountId.isPresent()) {
                LocalBackupMountInput  localMetaInput = lastBackupInfo
                        .getMountInput(previousMountId.get());
                // The date comes from the last backup's layout, in seconds. The same id is later
                // used by PreviousBackupMount to query missing entries.
                BackupMountId          backupMountId  = new BackupMountId(new BackupDate(lastBackupInfo
                        .getLayout().getBackupDateInSeconds()),
                        previousMountId.get());
                // This is the source from which the reader provider opens the index, chunk and
                // cache channels.
                RecoverableBackupMountMetaInput
                        recoverableMetaInput = new RecoverableBackupMountMetaInput(
                        previousMountPoint.get(),
                        backupMountId,
                        localMetaInput,
                        backupContext,
                        FileService.INSTANCE,
                        strRes,
                        accumulator,
                        cacheRetrievalEnabled);
                return new PreviousBackupMount(
                        backupContext,
                        Optional.of(backupMountId),
                        new PreviousBackupMountReaderProvider(
                                lastBackupInfo.getBackupKey(),
                                recoverableMetaInput),
                        baseBackupInfo.getMountInfo(previousMountId).getMissingEntries(),
                        lastBackupInfo.getMounts().stream()
                                .filter(mount -> mount.getIndexId().equals(previousMountId.get()))
                                .findFirst()
                                .map(mount -> new DeletionItemCheckerFactory(mount).create())
                                .orElse(DeletionItemChecker.EMPTY));
            }
        }
        // Fallback: no previous mount id, an empty reader provider, every entry in the full int
        // range, and no deletions.
        return new PreviousBackupMount(backupContext,
                Optional.empty(),
                new EmptyBackupMountReaderProvider(),
                new RangeList().addRange(Integer.MIN_VALUE, Integer.MAX_VALUE),
                DeletionItemChecker.EMPTY);
    }
}
