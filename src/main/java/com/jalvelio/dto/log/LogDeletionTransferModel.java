/*
 * Carries a single setting, the number of days of logs to keep, as received in JSON; equality,
 * hash and toString all depend on that one value.
 */
package com.jalvelio.dto.log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class LogDeletionTransferModel {
    private final int daysToKeep;

    @JsonCreator
    public LogDeletionTransferModel(@JsonProperty("daysToKeep") int daysToKeep) {
        // Stored without a range check, so zero or negative values pass through; with Jackson's
        // default settings a missing daysToKeep arrives as 0.
        this.daysToKeep = daysToKeep;
    }

    public int getDaysToKeep() {
        return daysToKeep;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogDeletionTransferModel that = (LogDeletionTransferModel) o;
        return Objects.equals(daysToKeep, that.daysToKeep);
    }

    @Override
    public int hashCode() {
        return Objects.hash(daysToKeep);
    }

    @Override
    public String toString() {
        return "LogDeletionTransferModel{" +
                "daysToKeep=" + daysToKeep +
                '}';
    }
}
