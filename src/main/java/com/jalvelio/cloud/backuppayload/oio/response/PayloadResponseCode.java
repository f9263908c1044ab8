package com.jalvelio.cloud.backuppayload.oio.response;

/**
 * The kinds of message a storage server sends back on a payload connection.
 */
public enum PayloadResponseCode {
    POSITION,
    PROGRESS,
    STOP,
    ERROR,
    LIMIT_EXCEEDED
}
