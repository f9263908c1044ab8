/*
 * Request naming the backup type and path of a restore source; with no setters, its values are
 * fixed at construction.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RestoreSourcePreparationRequest {
    private BackupType backupType;
    private String backupPath;

    /**
     * Jackson maps the backupType and backupPath JSON properties onto these parameters; a property
     * that is absent arrives as null.
     */
    @JsonCreator
    public RestoreSourcePreparationRequest(@JsonProperty("backupType") BackupType backupType,
                                           @JsonProperty("backupPath") String backupPath) {
        this.backupType = backupType;
        this.backupPath = backupPath;
    }

    public BackupType getBackupType() {
        return backupType;
    }

    public String getBackupPath() {
        return backupPath;
    }
}
