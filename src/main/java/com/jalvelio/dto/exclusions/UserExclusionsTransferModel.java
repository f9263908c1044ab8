/*
 * Moves the user's exclusion settings between JSON and Java. Jackson builds the object through the
 * annotated constructor, and the getters hand the stored values back unchanged. There are three
 * on/off switches, and each is paired with its data: a file list, a folder list and an optional
 * cut-off instant. A missing list becomes an empty list and a missing date becomes
 * Optional.empty(), so no getter ever returns null.
 */
package com.jalvelio.dto.exclusions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The user exclusions as the web API sends and receives them; the entries of both lists are validated.
 */
public class UserExclusionsTransferModel {

    private final boolean fileExclusionsEnabled;
    /**
     * A validator reads this constraint, not the constructor, so an object built here holds
     * whatever list it was given until something validates it.
     */
    @UserExclusionConstraints.ValidFileList
    private final List<String> fileExclusions;
    private final boolean folderExclusionsEnabled;
    @UserExclusionConstraints.ValidFolderList
    private final List<String> folderExclusions;
    private final boolean fileExclusionsBeforeDateEnabled;
    private final Optional<Instant> excludeFilesBeforeDate;

    @JsonCreator
    public UserExclusionsTransferModel(@JsonProperty("fileExclusionsEnabled") boolean fileExclusionsEnabled,
                                       @JsonProperty("fileExclusions") List<String> fileExclusions,
                                       @JsonProperty("folderExclusionsEnabled") boolean folderExclusionsEnabled,
                                       @JsonProperty("folderExclusions") List<String> folderExclusions,
                                       @JsonProperty("fileExclusionsBeforeDateEnabled") boolean fileExclusionsBeforeDateEnabled,
                                       @JsonProperty("excludeFilesBeforeDate") Optional<Instant> excludeFilesBeforeDate) {
        this.fileExclusionsEnabled = fileExclusionsEnabled;
        // A null or missing "fileExclusions" becomes an immutable empty list. A supplied list is
        // kept by reference rather than copied, so later changes made by the caller show through
        // the getter.
        this.fileExclusions = fileExclusions != null ? fileExclusions : Collections.emptyList();
        this.folderExclusionsEnabled = folderExclusionsEnabled;
        this.folderExclusions = folderExclusions != null ? folderExclusions : Collections.emptyList();
        this.fileExclusionsBeforeDateEnabled = fileExclusionsBeforeDateEnabled;
        // A null here, for example when the property is absent, is turned into Optional.empty().
        // Callers can then use the Optional without a null check.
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
}
