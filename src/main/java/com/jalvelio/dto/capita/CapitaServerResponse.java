package com.jalvelio.dto.capita;

/**
 * The answer to a server connection test.
 */
public enum CapitaServerResponse {
    OK, CONNECTION_ERROR, INVALID_DUMP_PATH, DUPLICATE_SERVER, WHITESPACE_PASSWORD, UNPROCESSABLE_ENTITY
}
