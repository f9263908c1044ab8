/*
 * Request body naming a place in the file tree to back up, made of an optional id, the path
 * segments, a backup type and a target backup path. Equality and hashing compare the path array
 * element by element. Two requests built from different arrays with the same segments are
 * therefore equal and hash the same.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.tasks.BackupType;

import java.util.Arrays;
import java.util.Objects;
import java.util.OptionalInt;

public class BackupFilesRequest {
    /**
     * Unlike path, the id is stored exactly as passed, so a direct caller can leave it null;
     * Objects.equals and Objects.hash both accept a null.
     */
    private final OptionalInt id;
    private final String[] path;
    private final BackupType backupType;
    private final String backupPath;

    @JsonCreator
    public BackupFilesRequest(@JsonProperty("id") OptionalInt id,
                              @JsonProperty("path") String[] path,
                              @JsonProperty("backupType") BackupType backupType,
                              @JsonProperty("backupPath") String backupPath) {
        this.id = id;
        // the mappers leave an empty array out, so an absent path is the empty one (the volume roots)
        this.path = path != null ? path : new String[0];
        this.backupType = backupType;
        this.backupPath = backupPath;
    }

    public OptionalInt getId() {
        return id;
    }

    public String[] getPath() {
        return path;
    }

    public BackupType getBackupType() {
        return backupType;
    }

    public String getBackupPath() {
        return backupPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackupFilesRequest that = (BackupFilesRequest) o;
        return Objects.equals(id, that.id) &&
                Arrays.equals(path, that.path) &&
                Objects.equals(backupType, that.backupType) &&
                Objects.equals(backupPath, that.backupPath);
    }

    @Override
    public int hashCode() {
        // Objects.hash covers the scalar fields and Arrays.hashCode adds the array's content hash.
        // Passing the array to Objects.hash would use its identity hash and break agreement with
        // equals.
        return 31 * Objects.hash(id, backupType, backupPath) + Arrays.hashCode(path);
    }

    @Override
    public String toString() {
        // Arrays.toString prints the individual segments instead of the array's type and identity
        // hash.
        return "BackupFilesRequest{" +
                "id=" + id +
                ", path=" + Arrays.toString(path) +
                ", backupType=" + backupType +
                ", backupPath=" + backupPath +
                '}';
    }
}
