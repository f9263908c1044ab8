/*
 * Results for one mount: where it is, when its scan started and how long it ran, and three
 * AnalysisMountCountsDto blocks of the same shape. Jackson fills all six values by property name,
 * and the getters return them as stored.
 */
package com.jalvelio.dto.analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.time.Instant;

public class AnalysisMountDto {
    /**
     * Tagged with TrustedView, so the mount point is dropped under another active view while the
     * times and counts remain.
     */
    @JsonView(TrustedView.class)
    private final String[] mountPoint;
    private final Instant startTime;
    private final long durationInMillis;
    /**
     * Nothing here checks how the three blocks relate, for example that selected stays within
     * total.
     */
    private final AnalysisMountCountsDto total;
    private final AnalysisMountCountsDto excludedBySystem;
    private final AnalysisMountCountsDto selected;

    @JsonCreator
    public AnalysisMountDto(@JsonProperty("mountPoint") String[] mountPoint,
                            @JsonProperty("startTime") Instant startTime,
                            @JsonProperty("durationInMillis") long durationInMillis,
                            @JsonProperty("total") AnalysisMountCountsDto total,
                            @JsonProperty("excludedBySystem") AnalysisMountCountsDto excludedBySystem,
                            @JsonProperty("selected") AnalysisMountCountsDto selected) {
        this.mountPoint = mountPoint;
        this.startTime = startTime;
        this.durationInMillis = durationInMillis;
        this.total = total;
        this.excludedBySystem = excludedBySystem;
        this.selected = selected;
    }

    public String[] getMountPoint() {
        return mountPoint;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }

    public AnalysisMountCountsDto getTotal() {
        return total;
    }

    public AnalysisMountCountsDto getExcludedBySystem() {
        return excludedBySystem;
    }

    public AnalysisMountCountsDto getSelected() {
        return selected;
    }
}
