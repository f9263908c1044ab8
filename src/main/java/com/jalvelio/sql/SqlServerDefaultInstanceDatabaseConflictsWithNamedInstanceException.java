package com.jalvelio.sql;

/**
 * A database of the default instance has the same VSS path as a named instance, so the selection
 * cannot be mapped.
 */
public class SqlServerDefaultInstanceDatabaseConflictsWithNamedInstanceException extends RuntimeException {

    public SqlServerDefaultInstanceDatabaseConflictsWithNamedInstanceException(String message) {
        super(message);
    }
}
