package com.jalvelio.backup;

/**
 * The channels a payload is written to: the storage platform or a local copy.
 */
public enum PayloadTypeId {
    PLATFORM_ID,
    LOCAL_COPY_ID
}
