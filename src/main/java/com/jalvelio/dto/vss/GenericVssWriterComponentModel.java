/*
 * Mutable bean for one component of a VSS writer. It holds the component's name, a string-array
 * path, whether the component may be selected for backup and for restore, and an optional backup
 * outcome.
 */
package com.jalvelio.dto.vss;

import java.util.Optional;

public class GenericVssWriterComponentModel {
    private String name;
    /**
     * getPath and setPath pass the array itself, not a copy, so a change made to it through either
     * one shows through the model.
     */
    private String[] path;
    private boolean selectableForBackup;
    private boolean selectableForRestore;
    /**
     * Holds null rather than Optional.empty() until setBackupSucceeded is called, so a reader must
     * check for null before using the Optional.
     */
    private Optional<Boolean> backupSucceeded;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getPath() {
        return path;
    }

    public void setPath(String[] path) {
        this.path = path;
    }

    public boolean isSelectableForBackup() {
        return selectableForBackup;
    }

    public void setSelectableForBackup(boolean selectableForBackup) {
        this.selectableForBackup = selectableForBackup;
    }

    public boolean isSelectableForRestore() {
        return selectableForRestore;
    }

    public void setSelectableForRestore(boolean selectableForRestore) {
        this.selectableForRestore = selectableForRestore;
    }

    public Optional<Boolean> getBackupSucceeded() {
        return backupSucceeded;
    }

    public void setBackupSucceeded(Optional<Boolean> backupSucceeded) {
        this.backupSucceeded = backupSucceeded;
    }
}
