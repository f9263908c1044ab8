/*
 * Immutable machine facts, written by Jackson through the annotated private fields. There are no
 * getters, so the class only serves serialization. Its property names match getSystemIndex.
 */
package com.jalvelio.service.insight.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The machine's entry in the system_info index.
 */
public class DataStoreSystemInfo {
    @JsonProperty
    private final String hostName;
    @JsonProperty
    private final String osName;
    @JsonProperty
    private final String osVersion;
    @JsonProperty
    private final String osArchitecture;
    /**
     * long, to match the LONG type that getSystemIndex gives processorCount.
     */
    @JsonProperty
    private final long processorCount;

    public DataStoreSystemInfo(String hostName, String osName, String osVersion, String osArchitecture, long processorCount) {
        this.hostName = hostName;
        this.osName = osName;
        this.osVersion = osVersion;
        this.osArchitecture = osArchitecture;
        this.processorCount = processorCount;
    }
}
