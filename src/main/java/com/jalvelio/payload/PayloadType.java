package com.jalvelio.payload;

/**
 * Whether a payload holds every item in full or may patch items of an earlier backup.
 */
public enum PayloadType {
    FULL,
    PARTIAL
}
