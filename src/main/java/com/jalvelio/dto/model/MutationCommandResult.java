/*
 * Reports a MutationCommand's outcome as its action plus a list of failed entries, each pairing
 * the command's own entry with a message.
 */
package com.jalvelio.dto.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of a mutation command.
 */
public class MutationCommandResult {

    /** An entry of the command that failed, and why. */
    public static class Entry {
        /**
         * The failing entry, in the same MutationCommand.Entry form the command carried it in.
         */
        private final MutationCommand.Entry entry;
        private final String message;

        @JsonCreator
        public Entry(@JsonProperty("entry") MutationCommand.Entry entry, @JsonProperty("message") String message) {
            this.entry = entry;
            this.message = message;
        }

        public MutationCommand.Entry getEntry() {
            return entry;
        }

        public String getMessage() {
            return message;
        }
    }

    private final String action;
    private final List<Entry> errors;

    @JsonCreator
    public MutationCommandResult(@JsonProperty("action") String action, @JsonProperty("errors") List<Entry> errors) {
        this.action = action;
        // A null list becomes Collections.emptyList(), which is immutable, so getErrors never
        // returns null, but callers cannot add to that default.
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
