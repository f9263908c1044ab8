package com.jalvelio.cloud;

/**
 * Where a restore read its data from, as reported in its analysis: the platform (CLIENT), a local
 * copy or a snapshot. Codes start at 1, so use getCode(), not the zero-based ordinal().
 */
public enum ClientRestoreType {
    CLIENT(1),
    LOCAL(2),
    SNAPSHOT(3);

    private final int code;

    ClientRestoreType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
