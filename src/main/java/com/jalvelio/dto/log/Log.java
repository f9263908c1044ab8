/*
 * Holds one log as a deserialised record: an id, its LogType, the full LogContent and an optional
 * summary LogContent. The record is built through the Jackson @JsonCreator constructor. It defines
 * no equals or hashCode, so two Log objects compare by identity.
 */
package com.jalvelio.dto.log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public class Log {
    private String id;
    private LogType type;
    private LogContent full;
    private Optional<LogContent> summary;

    @JsonCreator
    public Log(@JsonProperty("id") String id,
               @JsonProperty("type") LogType type,
               @JsonProperty("full") LogContent full,
               @JsonProperty("summary") Optional<LogContent> summary) {
        this.id = id;
        this.type = type;
        this.full = full;
        // A null summary argument becomes Optional.empty, so a freshly built Log never returns
        // null from getSummary; setSummary later stores its argument as given.
        this.summary = summary != null ? summary : Optional.empty();
    }

    public String getId() {
        return id;
    }

    public LogType getType() {
        return type;
    }

    public LogContent getFull() {
        return full;
    }

    public Optional<LogContent> getSummary() {
        return summary;
    }

    public void setSummary(Optional<LogContent> summary) {
        this.summary = summary;
    }
}
