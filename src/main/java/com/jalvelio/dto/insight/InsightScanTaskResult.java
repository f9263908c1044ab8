/*
 * Result of a scan task as sent over JSON, made of a status text, an elapsed time and an optional
 * scan count. timeElapsed is a primitive, so a missing property is read as 0. scanCount is boxed,
 * so a missing one stays null.
 */
package com.jalvelio.dto.insight;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class InsightScanTaskResult {
    private final String status;
    private final long timeElapsed;
    /**
     * The boxed Long lets "no count reported" be told apart from a count of zero; getScanCount can
     * therefore return null.
     */
    private final Long scanCount;

    @JsonCreator
    public InsightScanTaskResult(@JsonProperty("status") String status,
                                 @JsonProperty("timeElapsed") long timeElapsed,
                                 @JsonProperty("scanCount") Long scanCount) {
        this.status = status;
        this.timeElapsed = timeElapsed;
        this.scanCount = scanCount;
    }

    public String getStatus() {
        return status;
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }

    public Long getScanCount() {
        return scanCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InsightScanTaskResult that = (InsightScanTaskResult) o;
        // Objects.equals boxes timeElapsed before comparing; two equal longs still compare equal,
        // and scanCount values match when both are null.
        return Objects.equals(status, that.status) &&
                Objects.equals(timeElapsed, that.timeElapsed) &&
                Objects.equals(scanCount, that.scanCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, timeElapsed, scanCount);
    }

    @Override
    public String toString() {
        return "InsightScanTaskResult{" +
                "status=" + status +
                ", timeElapsed=" + timeElapsed +
                ", scanCount=" + scanCount +
                '}';
    }
}
