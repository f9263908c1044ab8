/*
 * Groups an Exchange server's mailbox databases under its name with an optional server-level
 * error, in the form Jackson reads and writes. A missing list or error is turned into an empty
 * value, and equality takes all three fields.
 */
package com.jalvelio.dto.exchange;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Transfer form of an Exchange server: its name (last element of its path), its mailbox databases and its error, if any.
 */
public class ExchangeServer {

    /**
     * OFFLINE is the only server error; database-level errors live in
     * ExchangeMailboxDatabase.Error.
     */
    public enum Error {
        OFFLINE
    }

    private final String name;
    private final List<ExchangeMailboxDatabase> mailboxDatabases;
    private final Optional<Error> error;

    @JsonCreator
    public ExchangeServer(@JsonProperty("name") String name,
                          @JsonProperty("mailboxDatabases") List<ExchangeMailboxDatabase> mailboxDatabases,
                          @JsonProperty("error") Optional<Error> error) {
        this.name = name;
        // Collections.emptyList is immutable, so adding to the databases of a server built without
        // a list throws UnsupportedOperationException.
        this.mailboxDatabases = mailboxDatabases != null ? mailboxDatabases : Collections.emptyList();
        this.error = error != null ? error : Optional.empty();
    }

    public String getName() {
        return name;
    }

    public List<ExchangeMailboxDatabase> getMailboxDatabases() {
        return mailboxDatabases;
    }

    public Optional<Error> getError() {
        return error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExchangeServer that = (ExchangeServer) o;
        // The database lists compare element by element in order, so the same databases in a
        // different order make a different server.
        return Objects.equals(name, that.name) && Objects.equals(mailboxDatabases, that.mailboxDatabases)
                && Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, mailboxDatabases, error);
    }
}
