/*
 * Reports a selection command's action together with the entries that failed, each paired with its
 * message, as values that Jackson builds through their annotated constructors. A null error list
 * becomes an empty one, so getErrors never returns null.
 */
package com.jalvelio.dto.selection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of a selection command.
 */
public class SelectionCommandResult {

    /** An entry of the command that failed, and why. */
    public static class Entry {
        /**
         * Holds the failed command entry itself, so its type and path can be read back from the
         * result.
         */
        private final SelectionCommand.Entry entry;
        private final String message;

        @JsonCreator
        public Entry(@JsonProperty("entry") SelectionCommand.Entry entry, @JsonProperty("message") String message) {
            this.entry = entry;
            this.message = message;
        }

        public SelectionCommand.Entry getEntry() {
            return entry;
        }

        public String getMessage() {
            return message;
        }
    }

    private final String action;
    private final List<Entry> errors;

    @JsonCreator
    public SelectionCommandResult(@JsonProperty("action") String action, @JsonProperty("errors") List<Entry> errors) {
        this.action = action;
        // Collections.emptyList() is immutable, so callers must not add to the list returned when
        // errors was absent.
        this.errors = errors != null ? errors : Collections.emptyList();
    }

    public String getAction() {
        return action;
    }

    /** Empty when every entry was applied. */
    public List<Entry> getErrors() {
        return errors;
    }
}
