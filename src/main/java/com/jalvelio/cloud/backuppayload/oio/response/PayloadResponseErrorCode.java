package com.jalvelio.cloud.backuppayload.oio.response;

/**
 * Error codes of ErrorMessage that have a meaning of their own; no code is singled out yet, so
 * consumers go by ErrorMessage.getRawErrorCode().
 */
public enum PayloadResponseErrorCode {
}
