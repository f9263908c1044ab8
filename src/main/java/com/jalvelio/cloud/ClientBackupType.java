package com.jalvelio.cloud;

/**
 * How a backup reached the platform, as reported in its analysis. Codes start at 1, so use
 * getCode(), not the zero-based ordinal().
 */
public enum ClientBackupType {
    STREAM(1),
    SNAPSHOT(2);

    private final int code;

    ClientBackupType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
