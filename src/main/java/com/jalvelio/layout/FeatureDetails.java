/*
 * Holds a feature's name with the count and total size of what it selected. It is an immutable
 * value built from JSON through the annotated constructor.
 */
package com.jalvelio.layout;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How much one feature selected in a backup.
 */
public final class FeatureDetails {
    private final String featureName;
    private final long totalSelectedCount;
    private final long totalSelectedSize;

    /**
     * Each parameter is bound to the JSON property of the same name.
     */
    public FeatureDetails(@JsonProperty("featureName") String featureName,
                          @JsonProperty("totalSelectedCount") long totalSelectedCount,
                          @JsonProperty("totalSelectedSize") long totalSelectedSize) {
        this.featureName = featureName;
        this.totalSelectedCount = totalSelectedCount;
        this.totalSelectedSize = totalSelectedSize;
    }

    public String getFeatureName() {
        return featureName;
    }

    public long getTotalSelectedCount() {
        return totalSelectedCount;
    }

    public long getTotalSelectedSize() {
        return totalSelectedSize;
    }
}
