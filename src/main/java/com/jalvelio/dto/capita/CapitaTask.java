package com.jalvelio.dto.capita;

/**
 * The steps of a Capita request whose outcomes are reported back.
 */
public enum CapitaTask {
    DISCOVERY, READ_JSON, WRITE_JSON, TRANSFER_MODEL, AUTHENTICATION, SQL_CONNECTION, DATABASE_RETRIEVAL, DUMP_LOCATION_VALIDATION
}
