package com.jalvelio.agentservice.localcopy;

import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gathers the list of applicable local backup sets for copying according to the BackupRetention.
 */
@Component
public class LocalCopyListBackupService {

    private final LocalCopyFeatureService localCopyFeatureService;

    @Autowired
    public LocalCopyListBackupService(
            final LocalCopyFeatureService localCopyFeatureService) {
        this.localCopyFeatureService = localCopyFeatureService;
    }

    /**
     * Lists local backups in BackupRetention. The given list is sorted in place, most recent first.
     *
     * @param allBackupsList    List of all backups.
     * @param excludePending    Excludes Pending backups.
     * @return Local backups that fall within the retention.
     */
    public List<BackupInfo> listLocalBackupsInRetention(final List<BackupInfo> allBackupsList, final boolean excludePending) {
        // sort all backups descending to get the most recent on top
        allBackupsList.sort(Comparator.comparing(BackupInfo::getDate));
        // This mutates the caller's list. Since sort is stable, entries with equal dates end up in
        // reverse of their input order.
        Collections.reverse(allBackupsList);

        final List<BackupInfo> retentionBackups = Lists.newArrayList();
        final List<BackupInfo> onlineBackups = allBackupsList.stream()
                .filter(backupInfo -> {
                    final BackupType type = backupInfo.getType();
                    return type == BackupType.ONLINE || type == BackupType.ROLLUP
                            || (!excludePending && type == BackupType.PENDING);
                })
                .collect(Collectors.toList());
        final List<BackupInfo> localBackups = allBackupsList.stream()
                .filter(backupInfo -> backupInfo.getType() == BackupType.LOCAL)
                .collect(Collectors.toList());

        // a pending backup is only included when it is the most recent entry
        boolean pendingFound = false;
        final LocalCopyModel localCopyModel = localCopyFeatureService.getModel();
        // A copiesToKeep of 0 yields an empty list, which makes cleanup wipe the whole local copy
        // folder.
        int copiesToKeep = localCopyModel.getCopiesToKeep();

        // only add local backup if backup date matches an online backup date
        for (int onlineBackupIndex = 0; onlineBackupIndex < copiesToKeep && onlineBackupIndex < onlineBackups.size();
                onlineBackupIndex++) {
            final BackupInfo backupInfo = onlineBackups.get(onlineBackupIndex);
            final BackupType type = backupInfo.getType();

            // don't count pending in the retention
            if (type == BackupType.PENDING) {
                // A pending entry widens the loop bound by one so that it does not use a retention
                // slot.
                copiesToKeep++;
                if (pendingFound) {
                    continue;
                }
            }
            // Set after any entry, so a pending entry anywhere but first is skipped while still
            // widening the bound. Example: copiesToKeep 2 and [PENDING, ONLINE, ONLINE, ONLINE]
            // give a bound of 3, checking the pending entry and two online ones.
            pendingFound = true;

            // Only the first local backup with exactly the same date is taken.
            localBackups.stream()
                    .filter(backup -> backup.getDate().equals(backupInfo.getDate()))
                    .findFirst()
                    .ifPresent(retentionBackups::add);

            // stop at the first rollup
            if (type == BackupType.ROLLUP) {
                // The rollup's own matching local copy is included. Nothing older is examined.
                return retentionBackups;
            }
        }

        return retentionBackups;
    }
}
