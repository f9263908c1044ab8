package com.jalvelio.dto.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * A change to a feature model (e.g. adding or removing a node) applied to each entry.
 */
public class MutationCommand {

    /** One node or item the command applies to. */
    public static class Entry {
        private final String type;
        private final String[] path;

        @JsonCreator
        public Entry(@JsonProperty("type") String type, @JsonProperty("path") String[] path) {
            this.type = type;
            this.path = path;
        }

        public String getType() {
            return type;
        }

        public String[] getPath() {
            return path;
        }
    }

    private final String action;
    private final List<Entry> entries;

    @JsonCreator
    public MutationCommand(@JsonProperty("action") String action, @JsonProperty("entries") List<Entry> entries) {
        this.action = action;
        this.entries = entries != null ? entries : Collections.emptyList();
    }

    public String getAction() {
        return action;
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
