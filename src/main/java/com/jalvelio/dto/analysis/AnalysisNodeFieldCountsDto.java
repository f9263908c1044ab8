/*
 * One entry of a node top list: a node path and four long counters that Jackson binds by property
 * name and the getters return unchanged.
 */
package com.jalvelio.dto.analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class AnalysisNodeFieldCountsDto {
    /**
     * Only the path is view-tagged; the counters are written under any view.
     */
    @JsonView(TrustedView.class)
    private final String[] nodePath;
    /**
     * entryCount, itemCount and nodeCount are independent inputs; nothing here derives one from
     * the others or checks that they add up.
     */
    private final long entryCount;
    private final long itemCount;
    private final long nodeCount;
    private final long diskUsage;

    @JsonCreator
    public AnalysisNodeFieldCountsDto(@JsonProperty("nodePath") String[] nodePath,
                                      @JsonProperty("entryCount") long entryCount,
                                      @JsonProperty("itemCount") long itemCount,
                                      @JsonProperty("nodeCount") long nodeCount,
                                      @JsonProperty("diskUsage") long diskUsage) {
        this.nodePath = nodePath;
        this.entryCount = entryCount;
        this.itemCount = itemCount;
        this.nodeCount = nodeCount;
        this.diskUsage = diskUsage;
    }

    public String[] getNodePath() {
        return nodePath;
    }

    public long getEntryCount() {
        return entryCount;
    }

    public long getItemCount() {
        return itemCount;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public long getDiskUsage() {
        return diskUsage;
    }
}
