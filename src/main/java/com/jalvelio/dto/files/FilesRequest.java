/*
 * Request body holding only the path segments of a file-tree node to list; an empty array stands
 * for the root. Equality and hashing use the array contents, not its identity.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

public class FilesRequest {
    private final String[] path;

    @JsonCreator
    public FilesRequest(@JsonProperty("path") String[] path) {
        // the mapper leaves out an empty path (the root), so it arrives as null
        this.path = path == null ? new String[0] : path;
    }

    public String[] getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilesRequest that = (FilesRequest) o;
        return Arrays.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        // 31 * 0 adds nothing, so the hash is just Arrays.hashCode(path). An empty path therefore
        // hashes to 1.
        return 31 * 0 + Arrays.hashCode(path);
    }

    @Override
    public String toString() {
        return "FilesRequest{" +
                "path=" + Arrays.toString(path) +
                '}';
    }
}
