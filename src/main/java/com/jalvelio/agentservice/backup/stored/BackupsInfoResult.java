/*
 * Holds the outcome of listing backups: the backup list plus an optional error from the enum,
 * whose constants each carry a message text returned by getResourceKey.
 */
package com.jalvelio.agentservice.backup.stored;

import com.jalvelio.service.backup.ExtendedBackupInfo;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

public class BackupsInfoResult {

    public enum Error {
        ERROR_LIST_BACKUPS_ACCOUNT_DISABLED("Account disabled on the Storage Platform"),
        ERROR_LIST_BACKUPS_ACCOUNT_NOT_FOUND("Account not found on the Storage Platform"),
        ERROR_LIST_BACKUPS_ACCOUNT_ERROR("Could not connect to the Storage Platform");

        private final String resourceKey;

        Error(final String resourceKey) {
            this.resourceKey = resourceKey;
        }

        public String getResourceKey() {
            return resourceKey;
        }
    }

    private final List<ExtendedBackupInfo> backupInfoList = Lists.newArrayList();
    private Error error;

    /**
     * Replaces the contents of the held list rather than the list itself, so the getter keeps
     * returning the same list object.
     */
    public void setBackupInfoList(final List<ExtendedBackupInfo> backupInfoList) {
        this.backupInfoList.clear();
        this.backupInfoList.addAll(backupInfoList);
    }

    public void setError(final Error error) {
        this.error = error;
    }

    public List<ExtendedBackupInfo> getBackupInfoList() {
        return backupInfoList;
    }

    public Optional<Error> getError() {
        // A null error, the state until setError is called, becomes an empty Optional.
        return error == null ? Optional.empty() : Optional.of(error);
    }
}
