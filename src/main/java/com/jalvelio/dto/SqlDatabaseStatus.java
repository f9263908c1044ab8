package com.jalvelio.dto;

/**
 * Whether SQL Server reports a database online.
 */
public enum SqlDatabaseStatus {
    ONLINE, OFFLINE
}
