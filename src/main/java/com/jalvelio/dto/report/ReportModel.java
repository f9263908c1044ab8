/*
 * Pairs a report date with a live report status as an immutable value that Jackson fills through
 * the annotated constructor; equals and hashCode compare both fields.
 */
package com.jalvelio.dto.report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;

public class ReportModel {
    private final Instant date;
    /**
     * A boxed Boolean, so besides true and false it can be null, and getLiveReportStatus then
     * returns null; unboxing it without a check would throw a NullPointerException.
     */
    private final Boolean liveReportStatus;

    @JsonCreator
    public ReportModel(@JsonProperty("date") Instant date,
                       @JsonProperty("liveReportStatus") Boolean liveReportStatus) {
        this.date = date;
        this.liveReportStatus = liveReportStatus;
    }

    public Instant getDate() {
        return date;
    }

    public Boolean getLiveReportStatus() {
        return liveReportStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReportModel that = (ReportModel) o;
        return Objects.equals(date, that.date) &&
                Objects.equals(liveReportStatus, that.liveReportStatus);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, liveReportStatus);
    }

    @Override
    public String toString() {
        return "ReportModel{" +
                "date=" + date +
                ", liveReportStatus=" + liveReportStatus +
                '}';
    }
}
