/*
 * Describes one log file by its LogContentType, name and size, each set once by the Jackson
 * creator constructor and never changed. Value equality and the hash both use all three fields,
 * and toString prints them in that same order.
 */
package com.jalvelio.dto.log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class LogContent {
    private final LogContentType type;
    private final String name;
    private final long size;

    @JsonCreator
    public LogContent(@JsonProperty("type") LogContentType type,
                      @JsonProperty("name") String name,
                      @JsonProperty("size") long size) {
        this.type = type;
        this.name = name;
        this.size = size;
    }

    public LogContentType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogContent that = (LogContent) o;
        // Two contents are equal only when type, name and size all match, so a full and a summary
        // content never compare equal, because their types differ.
        return Objects.equals(type, that.type) &&
                Objects.equals(name, that.name) &&
                Objects.equals(size, that.size);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, size);
    }

    @Override
    public String toString() {
        return "LogContent{" +
                "type=" + type +
                ", name=" + name +
                ", size=" + size +
                '}';
    }
}
