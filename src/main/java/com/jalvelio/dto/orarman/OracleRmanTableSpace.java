/*
 * Describes one tablespace of an Oracle RMAN database by name, status, contents, allocType and a
 * logging flag, as listed under OracleRmanDatabase. All five values are set once by the Jackson
 * creator, and all take part in equals, hashCode and toString.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class OracleRmanTableSpace {
    private final String name;
    /**
     * status, contents and allocType are free strings, not enums, so any value received is
     * accepted and compared by exact, case-sensitive string equality.
     */
    private final String status;
    private final String contents;
    private final String allocType;
    private final boolean logging;

    @JsonCreator
    public OracleRmanTableSpace(@JsonProperty("name") String name,
                                @JsonProperty("status") String status,
                                @JsonProperty("contents") String contents,
                                @JsonProperty("allocType") String allocType,
                                @JsonProperty("logging") boolean logging) {
        this.name = name;
        this.status = status;
        this.contents = contents;
        this.allocType = allocType;
        // With Jackson's default settings a missing logging property gives false, which cannot be
        // told apart from an explicit false.
        this.logging = logging;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getContents() {
        return contents;
    }

    public String getAllocType() {
        return allocType;
    }

    public boolean isLogging() {
        return logging;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OracleRmanTableSpace that = (OracleRmanTableSpace) o;
        // Objects.equals on the boolean logging boxes both sides first, giving the same result as
        // ==.
        return Objects.equals(name, that.name) &&
                Objects.equals(status, that.status) &&
                Objects.equals(contents, that.contents) &&
                Objects.equals(allocType, that.allocType) &&
                Objects.equals(logging, that.logging);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, status, contents, allocType, logging);
    }

    @Override
    public String toString() {
        return "OracleRmanTableSpace{" +
                "name=" + name +
                ", status=" + status +
                ", contents=" + contents +
                ", allocType=" + allocType +
                ", logging=" + logging +
                '}';
    }
}
