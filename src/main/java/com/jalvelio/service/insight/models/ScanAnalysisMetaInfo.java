/*
 * Jackson model of the scan record file. InsightService reads the whole file and rewrites it whole
 * on each added scan.
 */
package com.jalvelio.service.insight.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The insight scans run so far, kept beside the indexes: when each started and what asked for it.
 */
public class ScanAnalysisMetaInfo {
    private final List<Scan> scans;

    @JsonCreator
    public ScanAnalysisMetaInfo(@JsonProperty("scans") List<Scan> scans) {
        // A missing "scans" key, or a null passed by InsightService when no file exists, gives an
        // empty list. copyOf makes an immutable copy and throws on null elements.
        this.scans = scans == null ? ImmutableList.of() : ImmutableList.copyOf(scans);
    }

    @JsonProperty("scans")
    public List<Scan> getScans() {
        return scans;
    }

    public static class Scan {
        private final long startTime;
        private final ScanAnalysisTaskRequest request;

        /**
         * The request is read by enum constant name, so by Jackson's default an unknown name makes
         * reading the whole record fail.
         */
        @JsonCreator
        public Scan(@JsonProperty("startTime") long startTime, @JsonProperty("request") ScanAnalysisTaskRequest request) {
            this.startTime = startTime;
            this.request = request;
        }

        /** Epoch milliseconds. */
        @JsonProperty("startTime")
        public long getStartTime() {
            return startTime;
        }

        @JsonProperty("request")
        public ScanAnalysisTaskRequest getRequest() {
            return request;
        }
    }
}
