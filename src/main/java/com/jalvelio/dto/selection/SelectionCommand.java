package com.jalvelio.dto.selection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.OptionalLong;

/**
 * A change to a feature selection: the action (e.g. include, exclude) applied to each entry.
 */
public class SelectionCommand {

    /** One node or item the command applies to. */
    public static class Entry {
        private final String type;
        private final String[] path;

        /** An absent path (the UI's mapper leaves out an empty one) is the empty path: the computer itself. */
        @JsonCreator
        public Entry(@JsonProperty("type") String type, @JsonProperty("path") String[] path) {
            this.type = type;
            this.path = path != null ? path : new String[0];
        }

        public String getType() {
            return type;
        }

        public String[] getPath() {
            return path;
        }
    }

    private final String action;
    private final OptionalLong filterId;
    private final List<Entry> entries;

    @JsonCreator
    public SelectionCommand(@JsonProperty("action") String action,
                            @JsonProperty("filterId") OptionalLong filterId,
                            @JsonProperty("entries") List<Entry> entries) {
        this.action = action;
        this.filterId = filterId != null ? filterId : OptionalLong.empty();
        this.entries = entries != null ? entries : Collections.emptyList();
    }

    public String getAction() {
        return action;
    }

    /** The filter an include or exclude is limited to, if any. */
    public OptionalLong getFilterId() {
        return filterId;
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
