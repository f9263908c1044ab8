/*
 * One entry of an item top list: a path, a size and a last-modified value, which Jackson reads by
 * property name.
 */
package com.jalvelio.dto.analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class AnalysisItemFieldCountsDto {
    /**
     * The path is the only view-tagged value here, so a report written under another view keeps
     * size and lastModified but drops the path.
     */
    @JsonView(TrustedView.class)
    private final String[] path;
    private final long size;
    private final long lastModified;

    @JsonCreator
    public AnalysisItemFieldCountsDto(@JsonProperty("path") String[] path,
                                      @JsonProperty("size") long size,
                                      @JsonProperty("lastModified") long lastModified) {
        this.path = path;
        this.size = size;
        this.lastModified = lastModified;
    }

    public String[] getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }
}
