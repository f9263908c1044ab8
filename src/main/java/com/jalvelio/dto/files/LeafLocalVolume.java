/*
 * Represents a local volume entry: a required name, optional file-system and storage-bus type
 * strings, and an error. The two strings are kept nullable in the fields and handed out wrapped in
 * Optional.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class LeafLocalVolume implements Leaf {
    /**
     * As in LeafItem, this keeps an empty-string name in the output, where the class-level
     * NON_EMPTY rule would otherwise remove it.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty(required = true)
    private final String name;
    @JsonProperty()
    private final String fileSystemType;
    @JsonProperty()
    private final String storageBusType;
    @JsonProperty()
    private final Error error;

    @JsonCreator
    public LeafLocalVolume(@JsonProperty(value = "name", required = true) String name,
                           @JsonProperty("fileSystemType") String fileSystemType,
                           @JsonProperty("storageBusType") String storageBusType,
                           @JsonProperty("error") Error error) {
        // Rejects a null name with NullPointerException. The other three values may be null.
        Preconditions.checkNotNull(name);
        this.name = name;
        this.fileSystemType = fileSystemType;
        this.storageBusType = storageBusType;
        this.error = error;
    }

    @Override
    public String getName() {
        return name;
    }

    public Error getError() {
        return error;
    }

    /**
     * A missing type becomes Optional.empty(), so callers never receive null from this getter or
     * from the one below.
     */
    public Optional<String> getFileSystemType() {
        return Optional.ofNullable(fileSystemType);
    }

    public Optional<String> getStorageBusType() {
        return Optional.ofNullable(storageBusType);
    }

    @Override
    public void accept(LeafVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // Each null part is left out. A volume named "C:" with only an error set prints as
        // LeafLocalVolume{name='C:', error=OFFLINE}.
        return "LeafLocalVolume{" +
                "name='" + name + '\'' +
                (fileSystemType != null ? ", fileSystemType='" + fileSystemType + '\'' : "") +
                (storageBusType != null ? ", storageBusType='" + storageBusType + '\'' : "") +
                (error != null ? ", error=" + error : "") +
                '}';
    }
}
