/*
 * Describes one Exchange mailbox database for the client: id, caption, whether it is active, an
 * optional error, and its last online and last successful backups. The two nested state classes
 * hold what is known about each kind of backup. The constructor turns any null Optional into an
 * empty one, so each Optional getter returns a present or empty value instead of null. Jackson
 * builds the outer class and both state classes through their annotated constructors.
 */
package com.jalvelio.dto.exchange;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.selection.schema.SelectionModel;

import java.time.Instant;
import java.util.Optional;

/**
 * Transfer form of an Exchange mailbox database; the id is the last element of its path.
 */
public class ExchangeMailboxDatabase {

    /**
     * Separate from ExchangeServer.Error, so OFFLINE here and OFFLINE there are different
     * constants.
     */
    public enum Error {
        OFFLINE, BACKUP_FAILED
    }

    /** The last online backup of the database with its selection. */
    public static class OnlineState {
        private final Instant date;
        private final SelectionModel selectionModel;

        /**
         * Both values may be null; the constructor checks neither.
         */
        @JsonCreator
        public OnlineState(@JsonProperty("date") Instant date, @JsonProperty("selectionModel") SelectionModel selectionModel) {
            this.date = date;
            this.selectionModel = selectionModel;
        }

        public Instant getDate() {
            return date;
        }

        public SelectionModel getSelectionModel() {
            return selectionModel;
        }
    }

    /** The date of the last successful backup of the database. */
    public static class SuccessState {
        private final Instant date;

        @JsonCreator
        public SuccessState(@JsonProperty("date") Instant date) {
            this.date = date;
        }

        public Instant getDate() {
            return date;
        }
    }

    private final String id;
    private final String caption;
    private final boolean active;
    /**
     * At most one error is held at a time.
     */
    private final Optional<Error> error;
    private final Optional<OnlineState> lastOnlineBackup;
    /**
     * Unlike lastOnlineBackup, this state carries only a date and no selection.
     */
    private final Optional<SuccessState> lastSuccessfulBackup;

    @JsonCreator
    public ExchangeMailboxDatabase(@JsonProperty("id") String id,
                                   @JsonProperty("caption") String caption,
                                   @JsonProperty("active") boolean active,
                                   @JsonProperty("error") Optional<Error> error,
                                   @JsonProperty("lastOnlineBackup") Optional<OnlineState> lastOnlineBackup,
                                   @JsonProperty("lastSuccessfulBackup") Optional<SuccessState> lastSuccessfulBackup) {
        this.id = id;
        this.caption = caption;
        this.active = active;
        // Null becomes Optional.empty() here and for both backup states, so callers can call
        // isPresent without a null check.
        this.error = error != null ? error : Optional.empty();
        this.lastOnlineBackup = lastOnlineBackup != null ? lastOnlineBackup : Optional.empty();
        this.lastSuccessfulBackup = lastSuccessfulBackup != null ? lastSuccessfulBackup : Optional.empty();
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isActive() {
        return active;
    }

    public Optional<Error> getError() {
        return error;
    }

    public Optional<OnlineState> getLastOnlineBackup() {
        return lastOnlineBackup;
    }

    public Optional<SuccessState> getLastSuccessfulBackup() {
        return lastSuccessfulBackup;
    }
}
