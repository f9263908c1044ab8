/*
 * Top of an analysis report: the version, start time and duration of a run, plus one
 * AnalysisMountDto per mount, each of which nests the count, histogram and top-list objects of
 * this package. Jackson builds it from JSON by property name, and the TrustedView tags here and in
 * the nested types decide which identifying values are written.
 */
package com.jalvelio.dto.analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public class AnalysisDto {
    private final int version;
    /**
     * Jackson leaves tagged properties out when it writes with an active view that is not
     * TrustedView or a subclass of it; with its default settings, untagged properties are still
     * written.
     */
    @JsonView(TrustedView.class)
    private final UUID accountId;
    @JsonView(TrustedView.class)
    private final String hostName;
    private final Instant startTime;
    private final long durationInMillis;
    private final List<AnalysisMountDto> mounts;

    @JsonCreator
    public AnalysisDto(@JsonProperty("version") int version,
                       @JsonProperty("accountId") UUID accountId,
                       @JsonProperty("hostName") String hostName,
                       @JsonProperty("startTime") Instant startTime,
                       @JsonProperty("durationInMillis") long durationInMillis,
                       @JsonProperty("mounts") List<AnalysisMountDto> mounts) {
        this.version = version;
        this.accountId = accountId;
        this.hostName = hostName;
        this.startTime = startTime;
        this.durationInMillis = durationInMillis;
        this.mounts = mounts;
    }

    public int getVersion() {
        return version;
    }

    public UUID getAccountId() {
        return accountId;
    }

    public String getHostName() {
        return hostName;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }

    public List<AnalysisMountDto> getMounts() {
        return mounts;
    }
}
