package com.jalvelio.capita.services;

import com.jalvelio.common.StringResource;

import java.sql.Connection;
import java.util.Optional;

/**
 * Checks the consistency of a Capita database on its SQL Server.
 */
public interface CapitaDatabaseChecker {

    /**
     * Why a check failed, as a message in the user's language.
     */
    @FunctionalInterface
    interface Error {
        String translate(StringResource resource);

        default Optional<Throwable> getCause() {
            return Optional.empty();
        }
    }

    /**
     * @return the reason the database failed its check, or empty when it passed
     */
    Optional<Error> checkDatabase(Connection connection, String databaseName);
}
