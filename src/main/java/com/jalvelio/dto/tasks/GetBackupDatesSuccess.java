/*
 * Result of listing backups: an exit code plus a list of backup entries.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class GetBackupDatesSuccess extends TaskSuccessResult {
    private int exitCode;
    /**
     * Starts empty and has no setter; fill it through getBackups.
     */
    private List<BackupInfo> backups = new ArrayList<>();

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public List<BackupInfo> getBackups() {
        return backups;
    }
}
