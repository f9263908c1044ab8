/*
 * Holds the user's exclusion settings as three switch-and-value pairs: file patterns, folders, and
 * a date before which files are excluded. Each switch is stored apart from its value, so turning a
 * kind off keeps its list or date, and a switch can be on with an empty list or no date. Jackson
 * builds it through the annotated constructor. Equality, hash code and toString cover all six
 * fields.
 */
package com.jalvelio.dto.exclusions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The exclusions the user set: file patterns, folders and a date before which files are left out.
 */
public class UserExclusionsModel {
    private final boolean fileExclusionsEnabled;
    private final List<String> fileExclusions;
    private final boolean folderExclusionsEnabled;
    private final List<String> folderExclusions;
    private final boolean fileExclusionsBeforeDateEnabled;
    /**
     * Paired with fileExclusionsBeforeDateEnabled; either can be set without the other, e.g. the
     * switch true with this empty.
     */
    private final Optional<Instant> excludeFilesBeforeDate;

    @JsonCreator
    public UserExclusionsModel(@JsonProperty("fileExclusionsEnabled") boolean fileExclusionsEnabled,
                               @JsonProperty("fileExclusions") List<String> fileExclusions,
                               @JsonProperty("folderExclusionsEnabled") boolean folderExclusionsEnabled,
                               @JsonProperty("folderExclusions") List<String> folderExclusions,
                               @JsonProperty("fileExclusionsBeforeDateEnabled") boolean fileExclusionsBeforeDateEnabled,
                               @JsonProperty("excludeFilesBeforeDate") Optional<Instant> excludeFilesBeforeDate) {
        this.fileExclusionsEnabled = fileExclusionsEnabled;
        this.fileExclusions = fileExclusions;
        this.folderExclusionsEnabled = folderExclusionsEnabled;
        this.folderExclusions = folderExclusions;
        this.fileExclusionsBeforeDateEnabled = fileExclusionsBeforeDateEnabled;
        // Only the date gets a default; fileExclusions and folderExclusions stay null if null was
        // passed.
        this.excludeFilesBeforeDate = excludeFilesBeforeDate != null ? excludeFilesBeforeDate : Optional.empty();
    }

    public boolean isFileExclusionsEnabled() {
        return fileExclusionsEnabled;
    }

    public List<String> getFileExclusions() {
        return fileExclusions;
    }

    public boolean isFolderExclusionsEnabled() {
        return folderExclusionsEnabled;
    }

    public List<String> getFolderExclusions() {
        return folderExclusions;
    }

    public boolean isFileExclusionsBeforeDateEnabled() {
        return fileExclusionsBeforeDateEnabled;
    }

    public Optional<Instant> getExcludeFilesBeforeDate() {
        return excludeFilesBeforeDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserExclusionsModel that = (UserExclusionsModel) o;
        // All six fields count, including lists whose switch is off: a file pair of (false,
        // ["*.tmp"]) and one of (false, []) make unequal models.
        return Objects.equals(fileExclusionsEnabled, that.fileExclusionsEnabled) &&
                Objects.equals(fileExclusions, that.fileExclusions) &&
                Objects.equals(folderExclusionsEnabled, that.folderExclusionsEnabled) &&
                Objects.equals(folderExclusions, that.folderExclusions) &&
                Objects.equals(fileExclusionsBeforeDateEnabled, that.fileExclusionsBeforeDateEnabled) &&
                Objects.equals(excludeFilesBeforeDate, that.excludeFilesBeforeDate);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same six fields, so equal models share a hash.
        return Objects.hash(fileExclusionsEnabled, fileExclusions, folderExclusionsEnabled, folderExclusions, fileExclusionsBeforeDateEnabled, excludeFilesBeforeDate);
    }

    @Override
    public String toString() {
        // Lists print through their own toString, and the date as Optional.empty or Optional[...].
        return "UserExclusionsModel{" +
                "fileExclusionsEnabled=" + fileExclusionsEnabled +
                ", fileExclusions=" + fileExclusions +
                ", folderExclusionsEnabled=" + folderExclusionsEnabled +
                ", folderExclusions=" + folderExclusions +
                ", fileExclusionsBeforeDateEnabled=" + fileExclusionsBeforeDateEnabled +
                ", excludeFilesBeforeDate=" + excludeFilesBeforeDate +
                '}';
    }
}
